/*
 * Shows a dialog that cannot be cancelled, made from a named style and layout, with two titles, a
 * network-type hint, a body message and a pair of buttons, all found by ResUtils name lookups.
 * Only the single-argument constructor calls initViews. After the themed constructor, every view
 * reference is null, so the guarded setters silently skip. Setters change labels and click
 * handlers, and a button with no handler of its own, or given null, dismisses the dialog.
 */
package com.baidu.wallet.core.plugins.widget;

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
     * Used by initViews to resolve resources by name; subclasses can also read it.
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
     * The style named EbpayPromptDialog is applied and the views are built immediately, so text
     * and listeners can be set before show().
     */
    public UpdatePluginDialog(Context context) {
        super(context, ResUtils.style(context, "EbpayPromptDialog"));
        mContext = context;
        initViews();
    }

    /**
     * Stores the context only; no content view is set, so every view field remains null.
     */
    public UpdatePluginDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }
    
    private void initViews() {
        // Android requires window features to be requested before content is added, so this line
        // must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(ResUtils.layout(mContext, "wallet_base_update_layout_dialog_base"));

        // Each string must name an ID in the inflated layout; findViewById gives null when no such
        // view exists.
        rightTitleView = (TextView) findViewById(ResUtils.id(mContext, "dialog_right_title"));
        leftTitleView = (TextView) findViewById(ResUtils.id(mContext, "dialog_title"));
        networkTypeView = (TextView) findViewById(ResUtils.id(mContext, "network_type_tips"));
        contentView = (TextView) findViewById(ResUtils.id(mContext, "content_view"));
        positiveBtn = (Button) findViewById(ResUtils.id(mContext, "positive_btn"));
        negativeBtn = (Button) findViewById(ResUtils.id(mContext, "negative_btn"));
        buttonLayout = (LinearLayout) findViewById(ResUtils.id(mContext, "dialog_button_layout"));
        
        // By default both buttons just close the dialog; the field initializer for dismissListener
        // has already run before this constructor-time call.
        positiveBtn.setOnClickListener(dismissListener);
        negativeBtn.setOnClickListener(dismissListener);
        
        // With setCancelable(false) as well, back presses and outside touches are ignored, so only
        // button handlers or explicit dismiss() calls close it.
        setCanceledOnTouchOutside(false);
        
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logging only; view setup happens in initViews during construction.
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
        // contentView is set only by the single-argument constructor, so this setter needs that
        // constructor.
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
            // This replaces the previous handler; a supplied listener that should also close the
            // dialog has to call dismiss() itself.
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setPositiveBtn(int resid, View.OnClickListener listener) {
        if (positiveBtn != null) {
            // The int is resolved as a string resource, not shown as a number.
            positiveBtn.setText(resid);
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    /**
     * Closes the dialog through dismiss(), so OnCancelListener is not called.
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
            // Null or empty text keeps the current label while the handler is still swapped; for
            // example, setPositiveBtn(null, l) only installs l.
            if (!TextUtils.isEmpty(message)) {
                positiveBtn.setText(message);
            }
            positiveBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setNegativeBtn(View.OnClickListener listener) {
        if (negativeBtn != null) {
            // A null listener falls back to closing the dialog.
            negativeBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }
    
    public void setNegativeBtn(int resid, View.OnClickListener listener) {
        if (negativeBtn != null) {
            // The int is looked up as a string resource ID.
            negativeBtn.setText(resid);
            negativeBtn.setOnClickListener((listener == null) ? dismissListener
                    : listener);
        }
    }

    public void setNegativeBtn(String message, View.OnClickListener listener) {
        if (negativeBtn != null) {
            // The previous label survives a null or empty message.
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
            // Text is applied even when empty, so passing "" blanks the label.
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
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE; with GONE the hint no longer occupies
     * space.
     */
    public void setNetworkTyptViewVisibility(int visibility) {
        if (networkTypeView == null) {
            return;
        }
        networkTypeView.setVisibility(visibility);
    }

}
