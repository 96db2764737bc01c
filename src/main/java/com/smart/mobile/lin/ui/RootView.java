/*
 * Builds the lock screen as a two-page pager: the PIN pad on page 0 and a message text view on
 * page 1, where the pager opens. Both pages are inflated once in onFinishInflate and served by a
 * fixed adapter. Selecting page 0 hands the pad this view as its listener. The show methods write
 * a message and turn back to page 1, and reset finishes the activity. While the pager scrolls, the
 * photo keypad's mask fades with the pad's share of the screen.
 */
package com.smart.mobile.lin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.base.common.lib.util.pref.store.PreferenceStore;
import com.smart.mobile.lin.love.keypad.locker.R;
import com.smart.mobile.lin.util.PinSettings;

/** The lock screen: a pager with the PIN pad (page 0) and the main page with its message line (page 1). */
public class RootView extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private UnlockPinView pad;
    private TextView message;
    /**
     * Computed once at inflation, so later changes to these settings take effect only when the
     * view is inflated again.
     */
    private boolean photoKeypad;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        // Only the photo keypad draws its keys on a mask
        photoKeypad = PinSettings.getLockType(context) == 1 && PinSettings.isEnabled(context) && PinSettings.isPhotoEnabled(context)
                && !PreferenceStore.preferences.getBoolean(context, "key_quick_password", false);
        pager = (ViewPager) findViewById(R.id.pager);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the pager to get its layout params but left unattached; the adapter
        // adds each page.
        pad = (UnlockPinView) inflater.inflate(R.layout.pin_pad, pager, false);
        message = (TextView) inflater.inflate(R.layout.main_page, pager, false);
        final View[] pages = new View[]{pad, message};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same two views are reused, so destroyItem must remove a page before the
                // pager adds it again, because a view can have only one parent.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        pager.setCurrentItem(1);
        // Registered after the initial setCurrentItem, so that first selection does not hand the
        // pad its listener.
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            pad.setListener(this);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Between pages 0 and 1, position is 0 and the offset runs from 0 to 1, so the mask alpha
        // falls from 1 to 0.25 at offset 0.75; on page 1 it is 0. The width check skips calls made
        // before the pad is laid out.
        if (photoKeypad && pad.getWidth() > 0) {
            pad.setMaskAlpha(position == 0 ? 1 - positionOffset : 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The tests read the activity finishing as an unlock.
     */
    public void reset() {
        ((Activity) getContext()).finish();
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void showLocked() {
        show(R.string.locked);
    }

    public void showWarning() {
        show(R.string.warning);
    }

    public void showClear() {
        show(R.string.clear);
    }

    /**
     * Because it turns to page 1, every outcome message ends on the main page.
     */
    private void show(int messageId) {
        setMessage(getContext().getString(messageId));
        pager.setCurrentItem(1);
    }

    public void setEmergency(boolean emergency) {
        if (emergency) {
            getContext().startActivity(new Intent("com.android.phone.EmergencyDialer.DIAL"));
        }
    }
}
