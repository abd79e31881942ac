/*
 * Extends the platform Keyboard so that, while the layout XML is parsed, the key whose first code
 * is 10 (newline) is kept in mEnterKey. setImeOptions later maps an EditorInfo option value to one
 * of five label strings and writes it onto that key, removing its icons.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.baidu.wallet.core.utils.ResUtils;

/**
 * A Keyboard that knows its Enter key (code 10) and labels it after the field's IME action.
 */
public class SafeBaseKeyboard extends Keyboard {

    private Context mContext;

    private Key mEnterKey;

    public SafeBaseKeyboard(Context ctx, int xmlLayoutResId) {
        super(ctx, xmlLayoutResId);
        // The superclass constructor has already parsed the XML, so createKeyFromXml runs before
        // this field is set. mEnterKey has no initializer, so the key found during that parse is
        // kept.
        mContext = ctx;
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = super.createKeyFromXml(res, parent, x, y, parser);
        // If several keys carry code 10, the last one parsed wins.
        if (key.codes != null && key.codes.length > 0 && key.codes[0] == 10) {
            mEnterKey = key;
        }
        return key;
    }

    /**
     * Relabels the Enter key for GO, NEXT, SEARCH, SEND and DONE; other actions keep the XML label
     * or icon.
     */
    public void setImeOptions(Resources res, int imeOptions) {
        // A layout without an Enter key ignores the call.
        if (mEnterKey == null) {
            return;
        }
        String name;
        // The mask keeps the action bits plus the no-enter-action flag, so a field with
        // IME_FLAG_NO_ENTER_ACTION matches no case and keeps the XML look. For example,
        // IME_ACTION_DONE combined with IME_FLAG_NO_EXTRACT_UI masks to IME_ACTION_DONE.
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                name = "ebpay_key_go";
                break;
            case EditorInfo.IME_ACTION_NEXT:
                name = "ebpay_key_next";
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                name = "ebpay_key_search";
                break;
            case EditorInfo.IME_ACTION_SEND:
                name = "ebpay_key_send";
                break;
            case EditorInfo.IME_ACTION_DONE:
                name = "ebpay_key_done";
                break;
            default:
                return;
        }
        // Clearing both icons leaves only the text label to draw on the key.
        mEnterKey.icon = null;
        mEnterKey.iconPreview = null;
        mEnterKey.label = ResUtils.getString(mContext, name);
    }
}
