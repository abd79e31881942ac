/*
 * Builds a prompt dialog that cannot be cancelled, with views looked up by name through ResUtils:
 * a left and a right title, a network-type hint, a content message, and positive and negative
 * buttons. The one-argument constructor applies a named style and wires the views in initViews.
 * The themed constructor wires nothing, so the view fields stay null and the null-guarded setters
 * return without effect. Callers fill in text through the setters and may replace the click
 * listeners. A button left with its default listener, or given null, closes the dialog when
 * clicked.
 */
package com.baidu.wallet.core.plugins.pluginupgrade.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.ResUtils;

public class UpdatePluginDialog extends Dialog {

    private static final String TAG = UpdatePluginDialog.class.getSimpleName();
    
    /**
     * Kept so initViews can resolve the layout and view IDs by name; it is protected, so
     * subclasses can read it.
     */
    protected Context mContext;
    
    private TextView leftTitleView;

    private TextView rightTitleView;

    private TextView networkTypeView;

    private TextView contentView;

    private Button positiveBtn;

    private Button negativeBtn;
    
    private LinearLayout buttonLayout;
    
    /**
     * Applies the style resource named EbpayPromptDialog, then builds the views at once, so the
     * setters work before show() is called.
     */
    public UpdatePluginDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        mContext = context;
        initViews();
    }

    /**
     * Only stores the context: no layout is set and every view field stays null.
     */
    public UpdatePluginDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }
    
    private void initViews() {
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(ResUtils.layout(mContext, "wallet_base_update_layout_dialog_base"));

        // The name strings must match view IDs in that layout; findViewById returns null for a
        // view the layout lacks.
        rightTitleView = (TextView) findViewById(ResUtils.id(mContext, "dialog_right_title"));
        leftTitleView = (TextView) findViewById(ResUtils.id(mContext, "dialog_title"));
        networkTypeView = (TextView) findViewById(ResUtils.id(mContext, "network_type_tips"));
        contentView = (TextView) findViewById(ResUtils.id(mContext, "content_view"));
        positiveBtn = (Button) findViewById(ResUtils.id(mContext, "positive_btn"));
        negativeBtn = (Button) findViewById(ResUtils.id(mContext, "negative_btn"));
        buttonLayout = (LinearLayout) findViewById(ResUtils.id(mContext, "dialog_button_layout"));
        
        // dismissListener is already assigned here because field initializers run before the
        // constructor body that calls initViews.
        positiveBtn.setOnClickListener(dismissListener);
        negativeBtn.setOnClickListener(dismissListener);
        
        // Together with setCancelable(false), neither a touch outside nor the back key closes the
        // dialog, so closing is left to the buttons or to code that calls dismiss().
        setCanceledOnTouchOutside(false);
        
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only logs and delegates; the views were already built in initViews, not here.
        LogUtil.d(TAG,
                "dialog. onCreate. savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Set the content message to display in this dialog.
     * 
     * @param message The text content message to display in the dialog.
     */
    public void setContentText(String message) {
        // Depends on the one-argument constructor, which is the only path that sets contentView.
        contentView.setText(message);
    }

    /**
     * set dialog right title.
     * 
     * @param title
     */
    public void setRightTitleText(String title) {
        if (rightTitleView == null) {
            return;
        }
        rightTitleView.setText(title);
    }
    
    /**
     * set dialog left title.
     * 
     * @param title
     */
    public void setLeftTitleText(String title) {
        if (leftTitleView == null) {
            return;
        }
        leftTitleView.setText(title);
    }

    /**
     * set dialog positive message.
     * 
     * @param message
     */
    public void setPositiveBtnText(String message) {
        if (positiveBtn != null) {
            positiveBtn.setText(message);
        }
    }

    /**
     * set dialog positive button listener; null dismisses the dialog.
     * 
     * @param listener
     */
    public void setPositiveBtn(View.OnClickListener listener) {
        if (positiveBtn != null) {
            // The listener is replaced, not added to; a custom listener that should also close the
            // dialog must call dismiss() itself.
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setPositiveBtn(int resid, View.OnClickListener listener) {
        if (positiveBtn != null) {
            // resid is a string resource ID, not literal text.
            positiveBtn.setText(resid);
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    /**
     * Default click action for both buttons; dismiss() closes the dialog without firing an
     * OnCancelListener.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public void setOnclickListener(DialogInterface.OnClickListener listener) {
    }

    public void setPositiveBtn(String message, View.OnClickListener listener) {
        if (positiveBtn != null) {
            // A null or empty message keeps the current label, but the listener is still replaced;
            // for example, setPositiveBtn("", l) only swaps in l.
            if (!TextUtils.isEmpty(message)) {
                positiveBtn.setText(message);
            }
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setNegativeBtn(View.OnClickListener listener) {
        if (negativeBtn != null) {
            // As with the positive button, null restores the closing default.
            negativeBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }
    
    public void setNegativeBtn(int resid, View.OnClickListener listener) {
        if (negativeBtn != null) {
            // resid is read as a string resource ID.
            negativeBtn.setText(resid);
            negativeBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setNegativeBtn(String message, View.OnClickListener listener) {
        if (negativeBtn != null) {
            // An empty or null message leaves the existing label in place.
            if (!TextUtils.isEmpty(message)) {
                negativeBtn.setText(message);
            }
            negativeBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    /**
     * set dialog negative message.
     * 
     * @param message
     */
    public void setNegativeBtnText(String message) {
        if (negativeBtn != null) {
            // Unlike the String overloads of setNegativeBtn, this sets the text even when it is
            // empty, so an empty string clears the label.
            negativeBtn.setText(message);
        }
    }
    
    /**
     * set dialog network type tips.
     * 
     * @param message
     */
    public void setNetworkTypeText(String message) {
        if (networkTypeView == null) {
            return;
        }
        networkTypeView.setText(message);
    }
    
    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE; GONE also removes the hint's space from
     * the layout.
     */
    public void setNetworkTyptViewVisibility(int visibility) {
        if (networkTypeView == null) {
            return;
        }
        networkTypeView.setVisibility(visibility);
    }

}
