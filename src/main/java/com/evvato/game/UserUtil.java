/*
 * Reads and writes single string values in the app-private SharedPreferences file "user". putValue
 * saves with apply(), which writes to disk in the background, while later reads in the same
 * process see the new value at once.
 */
package com.evvato.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置存取: the WeChat login cache (openid, access_token, refresh_token)
 */
public class UserUtil {
    private static final String PREFS_NAME = "user";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
