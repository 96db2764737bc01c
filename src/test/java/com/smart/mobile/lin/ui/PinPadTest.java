/*
 * Drives the PIN pad through its keys and label, then checks the indicators, messages, current
 * page and whether the activity finishes, which is how an unlock shows. Most tests store key_pin
 * 1234, turn to the pad, and move the clock 250 ms after the last digit before checking.
 */
package com.smart.mobile.lin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.smart.mobile.lin.love.keypad.locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PinPadTest extends LockScreenTest {
    /**
     * Reads the main page's message line.
     */
    private String message() {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void rightPinUnlocks() {
        start("key_pin", "1234");
        turnTo(0);
        // Robolectric otherwise moves the clock on with each frame while the indicator animates
        ShadowChoreographer.setPaused(true);
        enter("1");
        assertNotNull(pad.findViewById(R.id.pin_1).getAnimation());
        enter("23");
        assertEquals("1110", indicators());
        enter("4");
        assertEquals("1111", indicators());
        // The unlock comes later than 100 ms but within 250 ms of the last digit.
        idle(100);
        assertFalse(activity.isFinishing());
        idle(150);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinShakesThenClears() {
        start("key_pin", "1234");
        turnTo(0);
        enter("9999");
        // A wrong four-digit entry shakes the indicator row; a second later the row is empty and
        // the label reads Cancel again.
        assertNotNull(pad.findViewById(R.id.pin_indicate).getAnimation());
        idle(1000);
        assertEquals("0000", indicators());
        assertEquals("Cancel", label());
        assertFalse(activity.isFinishing());
        enter("1234");
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesTheLastDigitAndCancelTurnsToTheMainPage() {
        start("key_pin", "1234");
        turnTo(0);
        // With no digits entered, the label reads Cancel and turns the pager to the main page.
        // With digits entered, it reads Delete and removes the last one, so 15 becomes 1.
        tapLabel();
        assertEquals(1, pager.getCurrentItem());
        turnTo(0);
        enter("15");
        assertEquals("Delete", label());
        tapLabel();
        assertEquals("1000", indicators());
        enter("234");
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void randomLayoutEntersTheShownDigits() {
        start("key_pin", "1234", "key_ramdom_psw", true);
        turnTo(0);
        HashSet<String> shown = new HashSet<String>();
        for (int id : KEYS) {
            shown.add(((TextView) pad.findViewById(id)).getText().toString());
        }
        // Ten distinct labels show that each digit appears once.
        assertEquals(10, shown.size());
        enter("1234");
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sixDigitPinNeedsSixDigits() {
        start("key_pin", "123456");
        turnTo(0);
        // The number of indicators follows the PIN's length.
        assertEquals("000000", indicators());
        enter("1234");
        idle(250);
        assertFalse(activity.isFinishing());
        enter("56");
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emergencyOpensTheDialer() {
        start("key_pin", "1234", "key_etf", true);
        turnTo(0);
        TextView emergency = pad.findViewById(R.id.fac);
        assertEquals(View.VISIBLE, emergency.getVisibility());
        assertEquals("Emergency", emergency.getText().toString());
        emergency.performClick();
        // This is the same action that RootView.setEmergency starts.
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void emergencyStaysHiddenWhenOffOrTheLockIsOff() {
        start("key_pin", "1234");
        assertEquals(View.GONE, pad.findViewById(R.id.fac).getVisibility());
        // key_pin from the first start is still set. With the lock disabled, the emergency key
        // stays hidden and a tapped digit gets no animation.
        start("key_etf", true, "key_lock_enabled", false);
        assertEquals(View.GONE, pad.findViewById(R.id.fac).getVisibility());
        turnTo(0);
        enter("1");
        assertNull(pad.findViewById(R.id.pin_1).getAnimation());
    }

    @Test
    public void pendingOutcomesShowTheirMessageAndKeepTheLock() {
        String[] messages = {"Locked", "Warning: wrong PIN", "Cleared"};
        // Each round restarts the activity and sets one pending flag. The right PIN then leaves
        // that outcome's message on page 1, as RootView.show does, and keeps the activity open.
        for (int outcome = 0; outcome < messages.length; outcome++) {
            start("key_pin", "1234");
            turnTo(0);
            if (outcome == 0) {
                pad.setLockPending(true);
            } else if (outcome == 1) {
                pad.setWarnPending(true);
            } else {
                pad.setClearPending(true);
            }
            enter("1234");
            idle(250);
            assertEquals(messages[outcome], message());
            assertEquals(1, pager.getCurrentItem());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void finishPendingClearsTheMessageAndUnlocks() {
        start("key_pin", "1234");
        turnTo(0);
        pad.setLockPending(true);
        enter("1234");
        idle(250);
        turnTo(0);
        pad.setFinishPending(true);
        // After the locked outcome, the label tap followed by a single 4 completes the PIN; with
        // finish pending, the message is emptied and the activity finishes.
        tapLabel();
        enter("4");
        idle(250);
        assertEquals("", message());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetPendingUnlocksPlainly() {
        start("key_pin", "1234");
        turnTo(0);
        pad.setLockPending(true);
        pad.setWarnPending(true);
        // After resetPending, the right PIN unlocks as if no flag had been set.
        pad.resetPending();
        enter("1234");
        idle(250);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickPasswordStillUnlocks() {
        start("key_pin", "1234", "key_quick_password", true);
        turnTo(0);
        enter("12");
        // With quick password on, the label still reads Cancel after two digits, where the plain
        // case shows Delete.
        assertEquals("Cancel", label());
        enter("34");
        idle(250);
        assertTrue(activity.isFinishing());
    }
}
