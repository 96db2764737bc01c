/*
 * Reads the lock screen's settings, each with its default, on every call, so callers always see
 * the current stored value. It also offers two helpers: one shuffles the digits and one cuts a
 * photo to a mask's shape.
 */
package com.smart.mobile.lin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.base.common.lib.util.pref.store.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;

/** The lock screen's settings, read through PreferenceStore. */
public class PinSettings {
    public static boolean isEnabled(Context context) {
        // Defaults to true, so the lock counts as on until the setting is stored as false.
        return PreferenceStore.preferences.getBoolean(context, "key_lock_enabled", true);
    }

    /** 1 is the PIN lock. */
    public static int getLockType(Context context) {
        return PreferenceStore.preferences.getInt(context, "key_lock_type", 1);
    }

    public static boolean isPhotoEnabled(Context context) {
        return PreferenceStore.preferences.getBoolean(context, "key_photo_keypad", false);
    }

    public static boolean isPhotoDigitsEnabled(Context context) {
        return PreferenceStore.preferences.getBoolean(context, "key_photo_digits", false);
    }

    public static boolean isDimmedKeys(Context context) {
        return PreferenceStore.preferences.getBoolean(context, "key_dimmed_keys", false);
    }

    public static int getTextColor(Context context) {
        // Defaults to opaque white.
        return PreferenceStore.preferences.getInt(context, "key_text_color", 0xFFFFFFFF);
    }

    public static Typeface getTitleTypeface(Context context) {
        // Returns fixed faces; none of the three typeface methods reads the context.
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getDigitTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getLetterTypeface(Context context) {
        return Typeface.SANS_SERIF;
    }

    /** The digits 0..count-1 as strings, each once, in random order. */
    public static String[] randomDigits(int count) {
        ArrayList<String> digits = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            digits.add(String.valueOf(i));
        }
        // Every digit appears exactly once, in any order: a count of 3 may give "2","0","1", and a
        // count of 0 gives an empty array.
        Collections.shuffle(digits);
        return digits.toArray(new String[count]);
    }

    /** A size x size bitmap holding the photo only where the mask is opaque. */
    public static Bitmap applyMask(Bitmap photo, int size, Bitmap mask) {
        // ARGB_8888 keeps the alpha channel that the mask relies on.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect bounds = new Rect(0, 0, size, size);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The mask is drawn first so its alpha is already in the bitmap. SRC_IN then keeps each
        // photo pixel only as far as the mask is opaque there, so pixels under transparent parts
        // of the mask stay fully transparent. Both bitmaps are stretched to size x size, so a 40 x
        // 40 photo drawn at size 120 grows three times.
        canvas.drawBitmap(mask, null, bounds, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(photo, null, bounds, paint);
        return result;
    }
}
