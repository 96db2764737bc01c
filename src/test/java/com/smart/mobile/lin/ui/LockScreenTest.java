/*
 * Shared steps for the lock screen tests: store settings, start LockActivity, find the pager and
 * pad, then drive the pad with page turns, taps and clock moves, and read back its indicators and
 * label. The Robolectric main looper only advances by hand, so timed effects such as the unlock
 * happen only inside idle or turnTo.
 */
package com.smart.mobile.lin.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.love.keypad.locker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts LockActivity with the given settings (key, value pairs) and turns the pager to the pad. */
abstract class LockScreenTest {
    /**
     * Key ids indexed by the digit each key shows in the default layout, as StartTest checks.
     */
    static final int[] KEYS = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
            R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
    LockActivity activity;
    ViewPager pager;
    UnlockPinView pad;

    /**
     * Settings must come in pairs of a String key and a Boolean or String value; anything else
     * throws. Nothing is cleared, so a second start in one test keeps the earlier values unless
     * they are written again.
     */
    void start(Object... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean(key, (Boolean) settings[i + 1]);
            } else {
                editor.putString(key, (String) settings[i + 1]);
            }
        }
        // Committed before the activity is built, so its views read these values while they
        // inflate.
        editor.commit();
        activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        pager = activity.findViewById(R.id.pager);
        // The pad is found as the parent of its title.
        pad = (UnlockPinView) pager.findViewById(R.id.pin_title).getParent();
    }

    /** Turns the pager to a page (0: the pad), drawing frames as Android does while it scrolls. */
    void turnTo(int page) {
        pager.setCurrentItem(page);
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 16 ms move the clock 800 ms and draw each frame, so the scroll advances
        // frame by frame.
        for (int frame = 0; frame < 50; frame++) {
            idle(16);
            screen.draw(canvas);
        }
    }

    /** Taps the keys that show these digits. */
    void enter(String digits) {
        for (char digit : digits.toCharArray()) {
            for (int id : KEYS) {
                TextView key = pad.findViewById(id);
                // Keys are matched by their text, so with a shuffled layout the tap still lands on
                // the key that shows the digit; a digit that no key shows taps nothing.
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
    }

    void tapLabel() {
        pad.findViewById(R.id.cancel).performClick();
    }

    String label() {
        return ((TextView) pad.findViewById(R.id.cancel)).getText().toString();
    }

    /** The indicators, 1 for a filled one, 0 for an empty one. */
    String indicators() {
        LinearLayout row = pad.findViewById(R.id.pin_indicate);
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView indicator = (ImageView) row.getChildAt(i);
            // An indicator counts as filled when its drawable was made from pin_press.
            states.append(shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.pin_press ? 1 : 0);
        }
        return states.toString();
    }

    void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
