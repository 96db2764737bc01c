/*
 * Wraps reads of the default SharedPreferences for a context, and converts dp and sp sizes to
 * pixels using the context's display metrics. Every call looks the preferences up again, so it
 * returns whatever value was stored before the call. PinSettings and RootView read their settings
 * through the shared instance.
 */
package com.base.common.lib.util.pref.store;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

/** The app's settings: reads of the default SharedPreferences, and the unit conversions that go with them. */
public class PreferenceStore {
    /**
     * The class keeps no state, so this one shared instance serves every caller.
     */
    public static final PreferenceStore preferences = new PreferenceStore();

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel: 18 dp at density 2 gives 36,
     * and 1.25 dp at density 1.5 gives 1.875, which rounds to 2.
     */
    public int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Unlike dpToPx, the result is left as a float, and sp also follows the user's font scale.
     */
    public float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
