package com.baidu.wallet.core.utils.support;

import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * View helpers.
 */
public class ViewHelper {

    /** Sets the opacity; before API 11 through a zero-length AlphaAnimation that is kept. */
    public static void setAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }
}
