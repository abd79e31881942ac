/*
 * Provides an EditText that takes input from an attached SafeKeyboard instead of the system soft
 * input. A focus gain shows that keyboard and a focus loss hides it. Touches are handled with the
 * input type briefly set to TYPE_NULL. When type is nonzero, SafeKeyboard sends characters to
 * SafePay's native buffer, and the field shows only asterisks through setJniText. clear and
 * setmType also reset that buffer for the field's type, and isValidChar filters key codes by type.
 */
package com.baidu.wallet.base.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.core.utils.LogUtil;

@SuppressLint("NewApi")
public class SafeEditText extends EditText {
	
	private static final String TAG = SafeEditText.class.getSimpleName();
	private SafeKeyboard keyboard;
	
	/**
	 * 0 means characters are inserted straight into the text; any other value makes SafeKeyboard
	 * route input through SafePay, and isValidChar restricts types 1 and 2.
	 */
	private int type = 0;
	private int maxLen = 20;

	public SafeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
     
        // Moves the cursor past any text the layout preset.
        setSelection(getText().length());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
    	LogUtil.d(TAG, "onTextChanged=" + text + "#start=" + start + "#before=" + before + "#after=" + after);
        super.onTextChanged(text, start, before, after);
    }

    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	LogUtil.d(TAG,"onFocusChanged=" + focused);
        // With no keyboard attached, both branches do nothing.
        if(focused){
           showKeyboard();
        }else{
           hideKeyboard();
        }
    }
    
    public void clear(){
    	this.setText("");
    	// Resets the native buffer for this type so it matches the now empty text.
    	SafePay.getInstance().clearKeyboard(getType());
    }

    private void hideKeyboard(){
        if (keyboard!=null && keyboard.isCustomKeyboardVisible()) keyboard.hideCustomKeyboard();
    }

    private void showKeyboard(){
    	LogUtil.d(TAG, "showkeyboard =" + (keyboard == null));
        if (keyboard!=null && !keyboard.isCustomKeyboardVisible()) keyboard.showCustomKeyboard(this);
    }

    /**
     * Handles the touch with soft input disabled, so only the custom keyboard is shown.
     */
    @Override
    @SuppressLint("InlinedApi")
	public boolean onTouchEvent(MotionEvent event) {
        // Without a custom keyboard the touch behaves like a normal EditText.
        if(keyboard==null) return super.onTouchEvent(event);
        int inType = this.getInputType();  //backup the input type
        // The type is cleared and the view is disabled only while super handles the touch, so that
        // handling cannot bring up the system IME.
        this.setInputType(InputType.TYPE_NULL); // disable soft input
        this.setEnabled(false);
        boolean touchResult = super.onTouchEvent(event);

        // The saved type comes back with the no-suggestions flag OR'd in, so the class bits that
        // showCustomKeyboard switches on are unchanged.
        this.setInputType(inType|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS ); // restore input type
        this.setEnabled(true);
        this.requestFocus();
        // Masked fields keep the cursor at the end, so deletes in SafeKeyboard remove the last
        // asterisk.
        if (type != 0) {
            this.setSelection(getText().length());
        }
        
        // The keyboard is requested only when the finger lifts, not on every move.
        if(event.getAction() == MotionEvent.ACTION_UP)
        	showKeyboard();

        return touchResult;

    }
    
    public void setKeyboard(SafeKeyboard keyboard){
    	this.keyboard = keyboard;
    }
    
    int getType(){
    	return this.type;
    }
    
    /**
     * The LengthFilter caps the visible text at maxLen, and maxLen is also passed to SafePay on
     * each key. The buffer for the new type is cleared.
     */
    public void setmType(int type, int maxLen){
    	this.type = type;
    	this.maxLen = maxLen;
    	setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxLen) });
    	
        SafePay.getInstance().clearKeyboard(type);
    }
    
    public int getMaxLen(){
    	return this.maxLen;
    }
    
    /**
     * Fills the field with len asterisks, for example 3 gives "***", and puts the cursor after
     * them.
     */
    public void setJniText(int len){
    	StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < len; i++){
    		sb.append('*');
    	}
    	setText(sb.toString());
    	setSelection(getText().length());

    }
    
    /**
     * Type 2 accepts only codes 48 to 57, which are the ASCII digits. Type 1 accepts any code
     * below 128. All other types accept everything.
     */
    boolean isValidChar(int keyCode){
    	//数字
    	if( type == 2){
    		if(48 <= keyCode && keyCode <= 57){
    			return true;
    		}
    		return false;
    	}
    	//所有英文
    	if(type == 1){
    		if(keyCode < 128){
    			return true;
    		}
    		return false;
    	}
    	return true;
    }
}
