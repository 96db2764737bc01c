/*
 * Checks the photo keypad: touches reach keys by their place on a grid, shuffled keys are found by
 * comparing drawn squares, digit photos are cut to the key shape, and plain keys are tinted or
 * dimmed. keyCenter rebuilds the grid from the key drawable's width plus an 18 dp gap, so it must
 * match the pad's own layout for touches and pixel reads to hit their keys.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.base.common.lib.util.pref.store.PreferenceStore;
import com.smart.mobile.lin.love.keypad.locker.R;
import com.smart.mobile.lin.util.PinKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoKeypadTest extends LockScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Where the pad places a digit's key: {x, y}, as a key number 0-9 on the keypad (1 top left, 0 bottom middle). */
    private int[] keyCenter(int place) {
        int step = BitmapFactory.decodeResource(pad.getResources(), R.drawable.normal).getWidth()
                + PreferenceStore.preferences.dpToPx(pad.getContext(), 18);
        // Place 1 gives column 0, row 0 (top left); place 5 gives column 1, row 1 (the center);
        // place 0 gives column 1, row 3, below 8.
        int column = place == 0 ? 1 : (place - 1) % 3, row = place == 0 ? 3 : (place - 1) / 3;
        // Offsets are measured from the pad's center: with a 720 x 1200 pad and a step of 200,
        // place 1 sits at (160, 400).
        return new int[]{pad.getWidth() / 2 + (column - 1) * step, pad.getHeight() / 2 + (row - 1) * step};
    }

    private void touch(int x, int y) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The key's square at a place, as the pad draws it. */
    private Bitmap keyAt(Bitmap screen, int place) {
        int[] center = keyCenter(place);
        // Cuts a 72 px square around the key's center; the center must be at least 36 px from each
        // edge, or createBitmap throws.
        return Bitmap.createBitmap(screen, center[0] - 36, center[1] - 36, 72, 72);
    }

    @Test
    public void touchesOnTheMaskEnterTheirKeys() {
        start("key_pin", "1234", "key_photo_keypad", true);
        turnTo(0);
        int[] one = keyCenter(1);
        // A tap an eighth of the pad's width to the right of key 1, and a press on key 1 that is
        // then cancelled, are each expected to enter no digit.
        touch(one[0] + pad.getWidth() / 8, one[1]);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, one[0], one[1], 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, one[0], one[1], 0));
        assertEquals("0000", indicators());
        for (int digit = 1; digit <= 4; digit++) {
            int[] center = keyCenter(digit);
            touch(center[0], center[1]);
        }
        assertEquals("1111", indicators());
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void randomLayoutTouchEntersTheDigitDrawnThere() {
        start("key_pin", "1234", "key_photo_keypad", true);
        turnTo(0);
        Bitmap plain = drawn(pad);
        // key_pin and the photo keypad setting carry over from the first start.
        start("key_ramdom_psw", true);
        turnTo(0);
        Bitmap shuffled = drawn(pad);
        for (int digit = 1; digit <= 4; digit++) {
            for (int place = 0; place < 10; place++) {
                // In the plain layout each digit sits at its own place; its square is searched for
                // among the shuffled places, so a key's drawing must not depend on where it is
                // placed.
                if (keyAt(shuffled, place).sameAs(keyAt(plain, digit))) {
                    int[] center = keyCenter(place);
                    touch(center[0], center[1]);
                }
            }
        }
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void digitPhotoIsDrawnInItsKeyCutToTheKeyShape() throws Exception {
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFF0000);
        File file = folder.newFile("five.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start("key_pin", "1234", "key_photo_keypad", true, "key_photo_digits", true,
                PinKeys.keys[5], file.getPath(), PinKeys.keys[6], folder.getRoot() + "/none.png");
        turnTo(0);
        Bitmap screen = drawn(pad);
        int[] five = keyCenter(5), six = keyCenter(6), four = keyCenter(4);
        // Expects red at the center, opaque black at the key's corner, and white 34 px above the
        // center.
        assertEquals(0xFFFF0000, screen.getPixel(five[0], five[1]));
        assertEquals(0xFF000000, screen.getPixel(five[0] - 35, five[1] - 35));
        assertEquals(0xFFFFFFFF, screen.getPixel(five[0], five[1] - 34));
        assertEquals(screen.getPixel(four[0], four[1] - 34), screen.getPixel(six[0], six[1] - 34));
        turnTo(1);
        // Back on page 1, RootView.onPageScrolled sets the mask alpha to 0, so the corner turns
        // fully transparent.
        assertEquals(0, drawn(pad).getPixel(five[0] - 35, five[1] - 35));
    }

    @Test
    public void digitPhotosTintThePlainKeysAndDimThemWithDimmedKeysOrTheRandomLayout() {
        start("key_pin", "1234");
        // A pixel near the top of key 1: empty without digit photos, ShapeView's tint color with
        // them, and ShapeView's 0x60 alpha once dimmed keys or key_ramdom_psw is on.
        assertEquals(0, drawn(pad.findViewById(R.id.pin_btn1)).getPixel(28, 8));
        start("key_photo_digits", true);
        assertEquals(0xFF5C6BC0, drawn(pad.findViewById(R.id.pin_btn1)).getPixel(28, 8));
        start("key_photo_digits", true, "key_dimmed_keys", true);
        assertEquals(0x60, drawn(pad.findViewById(R.id.pin_btn1)).getPixel(28, 8) >>> 24);
        start("key_photo_digits", true, "key_dimmed_keys", false, "key_ramdom_psw", true);
        assertEquals(0x60, drawn(pad.findViewById(R.id.pin_btn1)).getPixel(28, 8) >>> 24);
    }
}
