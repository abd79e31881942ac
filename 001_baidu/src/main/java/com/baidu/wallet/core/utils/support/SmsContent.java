/*
 * Acts as a ContentObserver: on each change notification it reads the body of the newest inbox
 * message by date and applies the current pattern to it. A match is posted into the EditText
 * through the handler given to the constructor. That handler must belong to the main thread,
 * because the runnable it receives sets the view's text.
 */
package com.baidu.wallet.core.utils.support;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.EditText;

import com.baidu.wallet.core.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox and puts the code found in the newest message into the input.
 */
public class SmsContent extends ContentObserver {

    private static final String DEFAULT_REGEX = "\\d{4,8}";

    private final Activity activity;
    private final Handler handler;
    private final EditText target;
    private String regEx;

    public SmsContent(Activity activity, Handler handler, EditText target, String regEx) {
        super(handler);
        this.activity = activity;
        this.handler = handler;
        this.target = target;
        updateRegEx(regEx);
    }

    /** Uses another pattern for the code; empty → 4 to 8 digits. */
    public void updateRegEx(String regEx) {
        // Takes effect on the next onChange, since the pattern is compiled there each time.
        this.regEx = TextUtils.isEmpty(regEx) ? DEFAULT_REGEX : regEx;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[] {"body"}, null, null, "date desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String body = cursor.getString(0);
            if (body == null) {
                return;
            }
            Matcher matcher = Pattern.compile(regEx).matcher(body);
            if (matcher.find()) {
                // When the pattern has a capturing group that took part in the match, group 1 is
                // used; otherwise the whole match is. Example: "code (\\d{6})" on "your code
                // 123456" fills in "123456", and the default pattern takes the first run of 4 to 8
                // digits.
                final String code = matcher.groupCount() > 0 && matcher.group(1) != null ? matcher.group(1) : matcher.group();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.setText(code);
                        // Puts the cursor after the inserted code.
                        target.setSelection(code.length());
                    }
                });
            }
        } catch (Exception e) {
            // Any exception, such as an invalid pattern or a failed query, is only logged, and the
            // field is left unchanged.
            LogUtil.d("SmsContent", "onChange: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
