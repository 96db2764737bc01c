/*
 * Checks what a fresh start shows: the main page with its message, and beside it the pad in its
 * default state, with the digits in place, its title, a Cancel label and empty indicators.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.smart.mobile.lin.love.keypad.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends LockScreenTest {
    @Test
    public void opensOnTheMainPageWithThePadBeside() {
        start("key_pin", "1234");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
        turnTo(0);
        assertEquals(0, pager.getCurrentItem());
        // The pad is itself a page of the pager, not wrapped in another view.
        assertSame(pager, pad.getParent());
        assertEquals("Enter PIN", ((TextView) pad.findViewById(R.id.pin_title)).getText().toString());
        assertEquals("Cancel", label());
        // Four empty indicators, one for each digit of the stored PIN.
        assertEquals("0000", indicators());
        for (int digit = 0; digit < 10; digit++) {
            assertEquals(String.valueOf(digit), ((TextView) pad.findViewById(KEYS[digit])).getText().toString());
        }
        assertFalse(activity.isFinishing());
    }
}
