/*
 * Shows the root layout as the lock screen; the tests start this activity and read its finishing
 * as the unlock.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.os.Bundle;

import com.smart.mobile.lin.love.keypad.locker.R;

/** The launcher: shows the lock screen. */
public class LockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);
    }
}
