/*
 * Drives a KeyboardView in the host activity as the on-screen keyboard for SafeEditText fields.
 * showCustomKeyboard hides the system IME, picks a qwerty or symbol layout from the field's input
 * class, and reveals the view after 200 ms. After that, onKey edits whichever SafeEditText
 * currently holds focus. Each time a symbol layout loads, its first ten keys get a fresh
 * SecureRandom permutation of the digits. For masked fields, keys go through
 * SafePay.inputKeyboardChar, whose returned length is shown as asterisks; plain fields get
 * characters inserted at the cursor.
 */
package com.baidu.wallet.base.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.baidu.android.pay.SafePay;
import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SafeKeyboard {

	private KeyboardView keyboardView;
	private SafeBaseKeyboard symbolsKeyboard;
	private SafeBaseKeyboard symbolsShiftKeyboard;
	private SafeBaseKeyboard qwertyKeyboard;
	/**
	 * The layout most recently loaded. showCustomKeyboard applies the field's IME options to it.
	 */
	private SafeBaseKeyboard currentKeyboard;

	private String wordSeparators;
	/**
	 * Reset to false by showCustomKeyboard and passed to the view's setShifted in
	 * loadQwertyKeyboard.
	 */
	private boolean shifted = false;
	/**
	 * In loadSymbolKeyboard, true selects symbolsKeyboard and false selects symbolsShiftKeyboard.
	 */
	private boolean symbolsPage = true; //符号键盘是不是处于是示阿拉伯数字的页面
	private OnSafeKeyBoardListenter listener;
	private static final String TAG = SafeKeyboard.class.getSimpleName();

	public SafeKeyboard(OnSafeKeyBoardListenter listener, int viewId) {

		// onKey checks these characters before every other branch and sends them as they are, so
		// they never pass through the shift uppercase step.
		wordSeparators = "~!@#$%^&*()+`-=[]\\{}|;_':\",./<>?";

		this.listener = listener;
		// viewId must name a KeyboardView already in the activity's content; the cast and the
		// calls that follow depend on it.
		keyboardView = (KeyboardView) listener.getUiActivity().findViewById(viewId);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(keyActionListener);
	}

	private KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void swipeUp() {

		}

		@Override
		public void swipeRight() {

		}

		@Override
		public void swipeLeft() {

		}

		@Override
		public void swipeDown() {

		}

		@Override
		public void onText(CharSequence text) {

		}

		@Override
		public void onRelease(int primaryCode) {

		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			LogUtil.d(TAG, "onKey");
			// Keys act on the focused view, not on the field the keyboard was shown for; anything
			// whose class is not exactly SafeEditText is ignored.
			View view = listener.getUiActivity().getWindow().getCurrentFocus();
			if (view == null)
				return;
			if (view.getClass() != SafeEditText.class)
				return;

			SafeEditText editText = (SafeEditText) view;

			Editable editable = editText.getText();
			int start = editText.getSelectionStart();
			if (isWordSeparator(primaryCode)) {
				sendKey(primaryCode);
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// Removes the character before the cursor from the visible text. Masked fields
				// also send '\b' so the native buffer drops its last character.
				if (editable != null && start > 0) {
					editable.delete(start - 1, start);
					if (editText.getType() != 0)
						SafePay.getInstance().inputKeyboardChar(editText.getType(),
								'\b', editText.getMaxLen());
				}
			} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
				onShiftKey();
			} else if (primaryCode == '\n') {
				// Enter is dispatched to the activity as a key down and key up pair, and the
				// method returns without further handling.
				sendKeyEvent(KeyEvent.KEYCODE_ENTER);
				return;
			} else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
				hideCustomKeyboard();
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
					&& keyboardView != null) {
				Keyboard current = keyboardView.getKeyboard();
				// Toggles between qwerty and symbols. symbolsPage is set to true on both paths, so
				// the symbol side always opens on its first page.
				if (current == symbolsKeyboard || current == symbolsShiftKeyboard) {
					symbolsPage = true;
					loadQwertyKeyboard();
				} else {
					symbolsPage = true;
					loadSymbolKeyboard();
				}
				// current still holds the layout being left, so this clears shift only on the
				// symbols layout just switched away from.
				if (current == symbolsKeyboard) {
					current.setShifted(false);
				}
			} else {
				// Letters are uppercased only while the view shows the shifted state.
				if (keyboardView.isShifted()) {
					primaryCode = Character.toUpperCase(primaryCode);
				}
				sendKey(primaryCode);
			}
		}
	};

	public interface OnSafeKeyBoardListenter {
		public Activity getUiActivity();

		public Handler getUiHandler(); 
	}
	
    public boolean isCustomKeyboardVisible(){
    	
    	LogUtil.i("key", "isCustomKeyboardVisible=" + (keyboardView.getVisibility() == View.VISIBLE));
        return keyboardView.getVisibility() == View.VISIBLE;

    }
    
    public void invalidate(){
    	if(keyboardView != null){
    		keyboardView.invalidateAllKeys();;
    	}

    }
    
    public void showCustomKeyboard(final SafeEditText view){
    	LogUtil.d(TAG, "showCustomKeyboard1111");
    	if(view == null) return;
    	InputMethodManager imm = (InputMethodManager) listener.getUiActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    	// Hides any system soft input so that only this keyboard is visible for the field.
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
        int type = view.getInputType();
        shifted = false;
        symbolsPage = true;
        LogUtil.d(TAG, "inputtype=" + type + "#" + (type & EditorInfo.TYPE_MASK_CLASS));
        // Only the class bits matter. Text, and any class not listed, gets qwerty; number, phone
        // and datetime get the symbol layout.
        switch (type & EditorInfo.TYPE_MASK_CLASS) {
        case EditorInfo.TYPE_CLASS_TEXT:
        	loadQwertyKeyboard();
        	break;
        case EditorInfo.TYPE_CLASS_NUMBER:
        case EditorInfo.TYPE_CLASS_PHONE:
        case EditorInfo.TYPE_CLASS_DATETIME:
        	loadSymbolKeyboard();
        	break;
        default:
        	loadQwertyKeyboard();
        }
        // Passes the field's IME options to the chosen layout. currentKeyboard is always set by
        // the switch above.
        currentKeyboard.setImeOptions(listener.getUiActivity().getResources(),
                view.getImeOptions());
        
        // Visibility is set 200 ms later on the UI handler if the field still has focus. A
        // hideCustomKeyboard in that window is undone when this runs.
        listener.getUiHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!view.hasFocus()) return;
				keyboardView.setVisibility(View.VISIBLE);
				keyboardView.setEnabled(true);
			}
		}, 200);
        
        return;
    }
    
    private void loadSymbolKeyboard(){
        // Each layout is built from its XML once and then reused.
        if(symbolsPage){
        	if (symbolsKeyboard == null)
        		symbolsKeyboard = new SafeBaseKeyboard(listener.getUiActivity(), ResUtils.xml(listener.getUiActivity(), "ebpay_symbols"));
        	symbolsKeyboard.setShifted(false);
        	currentKeyboard = symbolsKeyboard;
        }else{
        	if (symbolsShiftKeyboard == null)
        		symbolsShiftKeyboard = new SafeBaseKeyboard(listener.getUiActivity(), ResUtils.xml(listener.getUiActivity(), "ebpay_symbols_shift"));
        	symbolsShiftKeyboard.setShifted(true);
        	currentKeyboard = symbolsShiftKeyboard;
        }
        // Only the first ten keys are relabeled, so the layout must list its digit keys first.
        // Code 0x30 plus the digit gives the ASCII character; for example, 7 becomes 55, which is
        // '7'.
        List<Keyboard.Key> keyList = currentKeyboard.getKeys();
        int arr[] = shuffleDigits();
        for (int i = 0; i < keyList.size(); i++) {
			if(i < 10){
				keyList.get(i).label = arr[i] + "";
				keyList.get(i).codes[0] = arr[i] + 0x30;
			}
		}
        keyboardView.setKeyboard(currentKeyboard);
        LogUtil.d(TAG, "key with=" + currentKeyboard.getKeys().get(0).width + "#" + keyboardView.getMeasuredWidth());
        
    }
    
    /**
     * Draws without replacement and fills the array from the end. With i = 10, a random index
     * among ten remaining values goes to arr[9]; with i = 1, the last value goes to arr[0]. The
     * result is always a permutation of 0 to 9.
     */
    private int[] shuffleDigits(){
    	int[] arr = new int[10];
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	for(int i = 0; i< 10; i++){
    		list.add(i);
    	}
    	int i = 10;
    	SecureRandom ran = new SecureRandom();
    	while(i > 0){
    		int randomNum = ran.nextInt(i);
    		LogUtil.i("key", "i=" + i + "#ran len=" + list.size());
    		arr[i-1] = list.get(randomNum);
    		list.remove(randomNum);
    		i--;
    	}
    	return arr;
    }
    
    private void loadQwertyKeyboard() {
    	//create keyboard if it is null
    	if(qwertyKeyboard == null)
    		qwertyKeyboard = new SafeBaseKeyboard(listener.getUiActivity(), ResUtils.xml(listener.getUiActivity(), "ebpay_qwerty"));
    	
    	currentKeyboard = qwertyKeyboard;
    	// The shift state is applied before the layout is set on the view.
    	keyboardView.setShifted(shifted);
        keyboardView.setKeyboard(currentKeyboard);
        LogUtil.d(TAG, "key with=" + currentKeyboard.getKeys().get(0).width + "#" + keyboardView.getMeasuredWidth());
    }


    public void hideCustomKeyboard() {
        LogUtil.i("key", "hideCustomKeyboard");
    	// Disables the view as well as hiding it, and the delayed task in showCustomKeyboard
    	// re-enables it.
    	keyboardView.setVisibility(View.GONE);
    	keyboardView.setEnabled(false);
    }


    public boolean isWordSeparator(int code) {
        String separators = wordSeparators;
        // Casts the code to a char and checks whether it is in wordSeparators; for example, '@'
        // matches, and a letter such as 'a' does not.
        return separators.contains(String.valueOf((char)code));
    }

    private void sendKey(int keyCode) {
    	LogUtil.d(TAG, "sendKey");
		View view = listener.getUiActivity().getWindow().getCurrentFocus();
		// Like onKey, this checks for exactly SafeEditText, so subclasses receive nothing.
		if (view == null || view.getClass() != SafeEditText.class)
			return;

		SafeEditText editText = (SafeEditText) view;

		if (editText == null)
			return;
		Editable editable = editText.getText();
		int start = editText.getSelectionStart();

		// Masked fields silently drop characters that isValidChar rejects. A valid character is
		// added to the native buffer, and the length SafePay returns is redrawn as asterisks.
		if (editText.getType() != 0) {
			if (editText.isValidChar(keyCode)) {
				int nextLen = SafePay.getInstance().inputKeyboardChar(
						editText.getType(), (char) keyCode,
						editText.getMaxLen());
				editText.setJniText(nextLen);
			}

		} else
			editable.insert(start, Character.toString((char) keyCode));

	}

    private void onShiftKey() {
        if (keyboardView == null) {
            return;
        }
        Keyboard currentQwerty = keyboardView.getKeyboard();
        // While shifted is false, this toggles the view's shift state; if shifted were true, it
        // would force shift on.
        if(qwertyKeyboard == currentQwerty){
            keyboardView.setShifted(shifted ||!keyboardView.isShifted());
        }else{
        	// On the symbol side, shift swaps between the two symbol layouts, and each swap
        	// reshuffles the digits.
        	if(currentQwerty == symbolsKeyboard){
            	symbolsPage = false;
        		loadSymbolKeyboard();
        	}else if (currentQwerty == symbolsShiftKeyboard){
        		symbolsPage = true;
        		loadSymbolKeyboard();
        	}
        }

    }
    
    /**
     * Sends a down and an up event for the key code to the activity, and ignores any exception
     * from dispatch.
     */
    private void sendKeyEvent(int keyEventCode) {
   	 try{
	   KeyEvent primaryEvent = new KeyEvent(KeyEvent.ACTION_DOWN,keyEventCode);
	   listener.getUiActivity().dispatchKeyEvent(primaryEvent);   
	
	    KeyEvent  secondEvent = new   KeyEvent (KeyEvent.ACTION_UP, keyEventCode);
	    listener.getUiActivity().dispatchKeyEvent(secondEvent);
	    
   	 }catch(Exception e){
 		
 	}
   }

}
