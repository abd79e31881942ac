package com.baidu.wallet.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resource look-up by name (the proxy activity hands out the plugin's Resources).
 */
public class ResUtils {

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int string(Context context, String name) {
        return get(context, name, "string");
    }

    public static int style(Context context, String name) {
        return get(context, name, "style");
    }

    public static int xml(Context context, String name) {
        return get(context, name, "xml");
    }

    public static int dimen(Context context, String name) {
        return get(context, name, "dimen");
    }

    /** The string of that name, "" when missing. */
    public static String getString(Context context, String name) {
        int id = string(context, name);
        return id == 0 ? "" : context.getResources().getString(id);
    }

    /** The colour of that name, 0 when missing. */
    public static int getColor(Context context, String name) {
        int id = get(context, name, "color");
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    /** The dimension of that name in pixels, 0 when missing. */
    public static float getDimension(Context context, String name) {
        int id = dimen(context, name);
        return id == 0 ? 0 : context.getResources().getDimension(id);
    }

    /** The drawable of that name, null when missing. */
    public static Drawable getDrawable(Context context, String name) {
        int id = drawable(context, name);
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
