/*
 * Draws a four-or-six-digit PIN keypad, checks the typed digits against the stored PIN, and hands
 * a match to a RootView listener. Setup in onFinishInflate reads preferences and picks one of two
 * modes: plain mode wires ShapeView buttons to onClick, while photo mode hides those buttons and
 * paints its own keys. In photo mode, setMaskAlpha must run once the view has a size; it builds a
 * mask bitmap that dispatchDraw paints and that onTouchEvent changes on each press and release.
 * Both input paths fill the shared input buffer and indicator row the same way, then shake the
 * indicators on a mismatch or post unlockRunnable on a match.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.common.lib.util.pref.store.PreferenceStore;
import com.smart.mobile.lin.love.keypad.locker.R;
import com.smart.mobile.lin.util.PinKeys;
import com.smart.mobile.lin.util.PinSettings;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UnlockPinView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener {
    /**
     * Static, so the value read by the last instance that entered photo mode is the one every
     * instance uses in drawDigit and onTouchEvent.
     */
    private static boolean showPhotoBorder = false;

    private static String[] letters = new String[]{
            "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };
    /**
     * The four indicator dots from the layout; onFinishInflate adds two more when the stored PIN
     * has six characters.
     */
    private final int[] indicatorIds = new int[]{
            R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4
    };
    /**
     * Index i holds the button for key position i, and onFinishInflate and onClick both rely on
     * this order to match digits[i] to a button.
     */
    private static int[] pinButtonIds = new int[]{
            R.id.pin_btn0, R.id.pin_btn1
            , R.id.pin_btn2, R.id.pin_btn3
            , R.id.pin_btn4, R.id.pin_btn5
            , R.id.pin_btn6, R.id.pin_btn7
            , R.id.pin_btn8, R.id.pin_btn9
    };

    /**
     * The number of entries decides the PIN length: entry is checked once enteredCount reaches
     * indicators.size().
     */
    private ArrayList<ImageView> indicators = new ArrayList<ImageView>();
    private StringBuffer input = new StringBuffer();
    private Paint clearPaint = new Paint();
    private Paint maskPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint letterPaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint highlightTextPaint = new Paint();
    /**
     * Per-digit photos keyed by the digit as a string ("0" to "9"); a key with no entry is drawn
     * as an outline in the mask instead.
     */
    private HashMap<String, Bitmap> digitBitmaps = new HashMap<String, Bitmap>();
    /**
     * The alpha of 0x55 is 85 of 255, so strokePaint draws key outlines at about one third
     * opacity; pressColor starts equal, so a press changes the style but not the colour.
     */
    private int normalColor = 0x55FFFFFF, pressColor = normalColor;
    private boolean pressed = false;
    private String pressedDigit = null;
    private int strokeWidth = 3;
    /**
     * Centre of the key found on ACTION_DOWN; ACTION_UP repaints the mask around this same point.
     */
    private int[] pressCenter = new int[2];
    private Bitmap normalBitmap, pressBitmap;
    /**
     * Full-view bitmap that starts black; key shapes are erased from it so the content behind
     * shows through them.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    /**
     * centerX and centerY stay 0 until setMaskAlpha sets them, and every key position and touch
     * bound is an offset from them.
     */
    private int centerX, centerY, keyRadius = 115;
    private int keySpacing = 60;
    /**
     * Centre-to-centre distance between neighbouring keys; with the defaults this is 115 * 2 + 60
     * = 290.
     */
    private int keyStep = keyRadius * 2 + keySpacing;
    /**
     * DST_OUT removes the destination wherever the source is opaque, which is how key shapes are
     * cut out of the mask.
     */
    private PorterDuffXfermode eraseMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private Rect clipRect = new Rect();
    private PorterDuffColorFilter borderFilter;
    private boolean animateFeedback;
    private boolean usePhotoDigits;
    /**
     * Label for each key position: digits[i] is shown at position i, so a shuffled array moves
     * labels without moving positions.
     */
    private String[] digits;
    private boolean randomPin;
    private boolean photoMode;
    private int borderColor;
    private int borderWidth;
    /**
     * Number of digits typed; it is kept equal to input's length by every add, delete and reset.
     */
    private int enteredCount;
    private TextView cancelView;
    private String password;
    private LinearLayout indicatorLayout;
    private Context context;
    private float textGap;
    private float letterSpacing;
    private float letterBaseline;
    private boolean quickPassword = true;
    private int digitOffset;
    private int letterOffset;
    private Animation shakeAnimation;
    private boolean finishPending;
    private boolean warnPending;
    private boolean clearPending;
    private boolean lockPending;
    /**
     * Receives the unlock result; unlockRunnable sets it to null after use, so a second unlock
     * needs setListener again.
     */
    RootView rootListener;

    public UnlockPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        animateFeedback = PinSettings.isEnabled(context);

        // Any other lock type stops here, before the indicators, the stored PIN and the key
        // listeners are set up.
        if (PinSettings.getLockType(context) != 1) return;

        randomPin = PreferenceStore.preferences.getBoolean(context, "key_ramdom_psw", false);
        // With key_ramdom_psw on, the key labels come from PinSettings.randomDigits; otherwise
        // label i is simply the digit i.
        digits = randomPin ? PinSettings.randomDigits(10) : new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        usePhotoDigits = PinSettings.isPhotoDigitsEnabled(context);
        boolean dimmedKeys = PinSettings.isDimmedKeys(context);
        quickPassword = PreferenceStore.preferences.getBoolean(context, "key_quick_password", false);
        if (!quickPassword) {
            Typeface titleTypeface = PinSettings.getTitleTypeface(context);
            ((TextView) findViewById(R.id.pin_title)).setTypeface(titleTypeface);
            cancelView = (TextView) findViewById(R.id.cancel);
            cancelView.setTypeface(titleTypeface);
            cancelView.setOnClickListener(this);
            int color = PinSettings.getTextColor(context);
            ((TextView) findViewById(R.id.pin_title)).setTextColor(color);
            cancelView.setTextColor(color);
            if (PreferenceStore.preferences.getBoolean(context, "key_etf", false)) {
                if (PinSettings.isEnabled(context)) {
                    TextView emergency = (TextView) findViewById(R.id.fac);
                    emergency.setVisibility(View.VISIBLE);
                    emergency.setTypeface(titleTypeface);
                    emergency.setText("Emergency");
                    emergency.setTextColor(PinSettings.getTextColor(context));
                    emergency.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {
                            if (rootListener != null) {
                                rootListener.setEmergency(true);
                            }
                        }
                    });
                }
            }
            // Photo mode is only decided inside this branch, so it stays false when quick password
            // is on.
            photoMode = PinSettings.isEnabled(this.context) && PinSettings.isPhotoEnabled(this.context);
            if (photoMode) {
                showPhotoBorder = PreferenceStore.preferences.getBoolean(getContext(), "show_photo_border", true);
                borderColor = PreferenceStore.preferences.getInt(getContext(), "key_photo_border_color", 0xFFFFFFFF);
                // The inflated buttons are hidden; in this mode the keys are drawn in dispatchDraw
                // and hit-tested in onTouchEvent.
                findViewById(R.id.pin_group).setVisibility(View.INVISIBLE);
                normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.normal);
                pressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.press);
                int width = normalBitmap.getWidth();
                int gap = PreferenceStore.preferences.dpToPx(context, 18.0F);
                // Key size follows the drawable, so layout and hit-testing scale with
                // normalBitmap's width.
                keyRadius = width / 2;
                if (usePhotoDigits) {
                    for (int digit = 0; digit < 10; digit++) {
                        Bitmap bitmap;
                        try {
                            // The photo for digit n is found under PinKeys.keys[n]; an empty path,
                            // an unreadable file or a failed decode just leaves that digit without
                            // a photo.
                            String imagePath = PreferenceStore.preferences.getString(context, PinKeys.keys[digit], "");
                            if (imagePath.equals("")) {
                                continue;
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            FileInputStream stream = new FileInputStream(imagePath);
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                            stream.close();
                            if (bitmap == null) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Photos are forced to a width by width square so they cover the key
                        // exactly; e.g. a 400 x 300 photo with a 230 px key becomes 230 x 230.
                        if ((bitmap.getWidth() != width) || (bitmap.getHeight() != width)) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
                        }
                        // The photo is shaped by PinSettings.applyMask using the pressed-key
                        // bitmap before it is stored.
                        bitmap = PinSettings.applyMask(bitmap, bitmap.getWidth(), pressBitmap);
                        digitBitmaps.put(String.valueOf(digit), bitmap);
                    }
                }
                // For example, a 230 px key with a 54 px gap gives keyRadius 115 and keyStep 230 +
                // 54 = 284.
                keyStep = keyRadius * 2 + gap;
                borderWidth = PreferenceStore.preferences.dpToPx(context, 2.0F);
                strokeWidth = 2;
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                // Densities not listed here keep the stroke width of 2 set above.
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_HIGH:
                        strokeWidth = 3;
                        break;

                    case DisplayMetrics.DENSITY_XHIGH:
                        strokeWidth = 4;
                        break;

                    case DisplayMetrics.DENSITY_XXHIGH:
                        strokeWidth = 5;
                        break;

                    case DisplayMetrics.DENSITY_XXXHIGH:
                        strokeWidth = 7;
                        break;
                }
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(strokeWidth);
                borderPaint.setColor(borderColor);
                borderPaint.setAntiAlias(true);
                clearPaint = new Paint();
                clearPaint.setStyle(Paint.Style.STROKE);
                clearPaint.setStrokeWidth(strokeWidth);
                clearPaint.setAntiAlias(true);
                strokePaint.setColor(normalColor);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setAntiAlias(true);
                int textColor = PreferenceStore.preferences.getInt(getContext(), "key_password_color", 0xFFFFFFFF);
                textPaint.setAntiAlias(true);
                textPaint.setSubpixelText(true);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(textColor);
                textPaint.setTextSize(PreferenceStore.preferences.spToPx(context, 28.0F));
                highlightTextPaint.setAntiAlias(true);
                highlightTextPaint.setSubpixelText(true);
                highlightTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                highlightTextPaint.setTextAlign(Paint.Align.CENTER);
                highlightTextPaint.setColor(textColor);
                highlightTextPaint.setTextSize(PreferenceStore.preferences.spToPx(context, 28.0F));
                Typeface digitTypeface = PinSettings.getDigitTypeface(context);
                Typeface letterTypeface = PinSettings.getLetterTypeface(context);
                textPaint.setTypeface(digitTypeface);
                highlightTextPaint.setTypeface(letterTypeface);
                letterPaint.setTypeface(letterTypeface);
                Paint.FontMetrics metric = textPaint.getFontMetrics();
                // The cast applies before the division, so a font height of 75.3 becomes ceil 76,
                // then 76 / 4 = 19 by integer division; drawDigit uses this to move the baseline
                // below the key centre.
                digitOffset = (int) Math.ceil(metric.bottom - metric.top) / 4;
                letterPaint.setAntiAlias(true);
                letterPaint.setSubpixelText(true);
                letterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                letterPaint.setTextAlign(Paint.Align.CENTER);
                letterPaint.setColor(textColor);
                letterPaint.setTextSize(PreferenceStore.preferences.spToPx(context, 9.0F));
                Paint.FontMetrics letterMetric = letterPaint.getFontMetrics();
                letterSpacing = PreferenceStore.preferences.dpToPx(context, 10.0F);
                letterOffset = (int) Math.ceil(letterMetric.bottom - letterMetric.top) / 4;
                textGap = PreferenceStore.preferences.dpToPx(context, 5.0F);
                letterBaseline = letterSpacing + letterOffset * 2;
            }
        }

        if (!photoMode) {
            // Button i gets the label digits[i], matching the mapping that onClick uses.
            for (int i = 0; i < pinButtonIds.length; i++) {
                ShapeView pinBack = (ShapeView) findViewById(pinButtonIds[i]);
                if (usePhotoDigits) {
                    pinBack.setTinted(true);
                    pinBack.setDimmed((dimmedKeys || randomPin));
                }
                if (randomPin) {
                    pinBack.setDigit(Integer.valueOf(digits[i]));
                }
                pinBack.setOnClickListener(this);
            }
        }

        indicatorLayout = (LinearLayout) findViewById(R.id.pin_indicate);
        for (int i = 0; i < indicatorIds.length; i++) {
            ImageView indicator = (ImageView) findViewById(indicatorIds[i]);
            indicator.setImageResource(R.drawable.pin_normal);
            indicators.add(indicator);
        }
        // Read after the indicators are collected because its length decides whether two more are
        // added.
        password = PreferenceStore.preferences.getString(context, "key_pin", "");
        // A six-digit PIN needs two more indicators
        if (password.length() == 6) {
            ImageView indicator1 = new ImageView(context);
            ImageView indicator2 = new ImageView(context);
            indicator1.setImageResource(R.drawable.pin_normal);
            indicator2.setImageResource(R.drawable.pin_normal);
            int indicatorSize = this.getResources().getDimensionPixelSize(R.dimen.pin_indicate_size);
            LayoutParams indicator1Params = new LayoutParams(indicatorSize, indicatorSize);
            indicator1Params.gravity = Gravity.CENTER_VERTICAL;
            LayoutParams indicator2Params = new LayoutParams(indicatorSize, indicatorSize);
            indicator2Params.leftMargin = indicatorSize;
            indicator2Params.rightMargin = indicatorSize;
            indicator2Params.gravity = Gravity.CENTER_VERTICAL;
            indicatorLayout.addView(indicator1, indicator1Params);
            indicatorLayout.addView(indicator2, indicator2Params);
            indicators.add(indicator1);
            indicators.add(indicator2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * maskAlpha is expected between 0 and 1; the bitmap is sized to the view's current width and
     * height, so this must run after layout, and it must run before any touch, because
     * onTouchEvent draws into maskCanvas.
     */
    public final void setMaskAlpha(float maskAlpha) {
        // Build the key mask once: punch out the key shapes, then draw their outlines
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // The DST_OUT paint pass clears the new bitmap, then drawColor fills it opaque black,
            // so each key starts as a hole in a full black layer.
            maskBitmap.eraseColor(0);
            borderFilter = new PorterDuffColorFilter(PreferenceStore.preferences.getInt(getContext(), "key_photo_border_color", 0xFFFFFFFF), PorterDuff.Mode.SRC_ATOP);
            maskCanvas = new Canvas(maskBitmap);
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            clearPaint.setXfermode(eraseMode);
            maskCanvas.drawPaint(clearPaint);
            maskCanvas.drawColor(Color.BLACK);
            // Key positions form a phone grid: indices 1-3 one step above centre, 4-6 on the
            // centre row, 7-9 one step below, and 0 two steps below in the middle column.
            drawDigitBitmap(centerX, centerY + keyStep * 2, clearPaint, digits[0]);
            drawDigitBitmap(centerX - keyStep, centerY - keyStep, clearPaint, digits[1]);
            drawDigitBitmap(centerX, centerY - keyStep, clearPaint, digits[2]);
            drawDigitBitmap(centerX + keyStep, centerY - keyStep, clearPaint, digits[3]);
            drawDigitBitmap(centerX - keyStep, centerY, clearPaint, digits[4]);
            drawDigitBitmap(centerX, centerY, clearPaint, digits[5]);
            drawDigitBitmap(centerX + keyStep, centerY, clearPaint, digits[6]);
            drawDigitBitmap(centerX - keyStep, centerY + keyStep, clearPaint, digits[7]);
            drawDigitBitmap(centerX, centerY + keyStep, clearPaint, digits[8]);
            drawDigitBitmap(centerX + keyStep, centerY + keyStep, clearPaint, digits[9]);
            // Clears the erase mode so later fills with clearPaint in onTouchEvent draw normally
            // until they set the mode again.
            clearPaint.setXfermode(null);
            // Second pass draws the key bitmap back into each hole through strokePaint, whose
            // alpha makes it a faint outline.
            drawDigitBitmap(centerX, centerY + keyStep * 2, strokePaint, digits[0]);
            drawDigitBitmap(centerX - keyStep, centerY - keyStep, strokePaint, digits[1]);
            drawDigitBitmap(centerX, centerY - keyStep, strokePaint, digits[2]);
            drawDigitBitmap(centerX + keyStep, centerY - keyStep, strokePaint, digits[3]);
            drawDigitBitmap(centerX - keyStep, centerY, strokePaint, digits[4]);
            drawDigitBitmap(centerX, centerY, strokePaint, digits[5]);
            drawDigitBitmap(centerX + keyStep, centerY, strokePaint, digits[6]);
            drawDigitBitmap(centerX - keyStep, centerY + keyStep, strokePaint, digits[7]);
            drawDigitBitmap(centerX, centerY + keyStep, strokePaint, digits[8]);
            drawDigitBitmap(centerX + keyStep, centerY + keyStep, strokePaint, digits[9]);
        }
        // For example, 0.5 gives 127, so the black mask is drawn at half strength by dispatchDraw.
        maskPaint.setAlpha((int) (255 * maskAlpha));
        invalidate();
    }

    /**
     * Draws normalBitmap centred on the point into the mask, but only for labels without a photo,
     * since photo keys are painted directly in drawDigit.
     */
    private void drawDigitBitmap(float centerX, float centerY, Paint paint, String digit) {
        if (!digitBitmaps.containsKey(digit)) {
            maskCanvas.drawBitmap(normalBitmap,
                    centerX - normalBitmap.getWidth() / 2,
                    centerY - normalBitmap.getHeight() / 2,
                    paint
            );
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order matters: the mask goes first, the labels and photos over it, and
        // super.dispatchDraw puts child views on top.
        if (photoMode) {
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            }
            // Each y is the key centre plus digitOffset minus textGap; drawDigit adds textGap
            // back, so text sits at key centre plus digitOffset and photos are centred on the key.
            drawDigit(canvas, digits[0], centerX, centerY + digitOffset + keyStep * 2 - textGap, letterPaint);
            drawDigit(canvas, digits[1], centerX - keyStep, centerY + digitOffset - keyStep - textGap, letterPaint);
            drawDigit(canvas, digits[2], centerX, centerY + digitOffset - keyStep - textGap, letterPaint);
            drawDigit(canvas, digits[3], centerX + keyStep, centerY + digitOffset - keyStep - textGap, letterPaint);
            drawDigit(canvas, digits[4], centerX - keyStep, centerY + digitOffset - textGap, letterPaint);
            drawDigit(canvas, digits[5], centerX, centerY + digitOffset - textGap, letterPaint);
            drawDigit(canvas, digits[6], centerX + keyStep, centerY + digitOffset - textGap, letterPaint);
            drawDigit(canvas, digits[7], centerX - keyStep, centerY + digitOffset + keyStep - textGap, letterPaint);
            drawDigit(canvas, digits[8], centerX, centerY + digitOffset + keyStep - textGap, letterPaint);
            drawDigit(canvas, digits[9], centerX + keyStep, centerY + digitOffset + keyStep - textGap, letterPaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the canvas before the bitmap it draws into is recycled.
        if (maskCanvas != null) {
            maskCanvas.setBitmap(maskBitmap);
            maskCanvas = null;
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (normalBitmap != null) {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (pressBitmap != null) {
            pressBitmap.recycle();
            pressBitmap = null;
        }
        try {
            // Recycles each digit photo and removes its entry; digitBitmaps is then set to null,
            // so photo lookups after detaching end in the caught exception.
            for (int i = 0; i < 10; i++) {
                String digit = String.valueOf(i);
                if (digitBitmaps.containsKey(digit)) {
                    Bitmap bitmapDigit = digitBitmaps.get(digit);
                    bitmapDigit.recycle();
                    digitBitmaps.remove(digit);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (digitBitmaps != null) {
            digitBitmaps.clear();
            digitBitmaps = null;
        }
    }

    private void drawDigit(Canvas canvas, String text, float centerX, float centerY, Paint paint) {
        try {
            // Parses only as a check: a label that is not a number throws and the caught exception
            // skips drawing it.
            Integer.valueOf(text);
            boolean asMask = false;
            Bitmap background = digitBitmaps.get(text);
            if (background != null) {
                asMask = true;
                int halfWidth = background.getWidth() / 2;
                // A pressed photo key is drawn at alpha 0x80, about half, while the others stay
                // opaque; this is the press feedback for photo keys.
                bitmapPaint.setAlpha((pressedDigit != null && text.equals(pressedDigit)) ? 0x80 : 0xFF);
                // Undoing the caller's offsets puts the top-left corner at key centre minus half
                // the width; e.g. key centre y 900, half width 115 gives top 785.
                canvas.drawBitmap(background,
                        centerX - halfWidth,
                        centerY - halfWidth + textGap - this.digitOffset,
                        bitmapPaint);
                // normalBitmap is drawn again with borderFilter, whose SRC_ATOP colour filter
                // paints the key shape in the border colour; before setMaskAlpha creates the
                // filter, the shape keeps its own colours.
                if (showPhotoBorder) {
                    borderPaint.setColorFilter(borderFilter);
                    canvas.drawBitmap(normalBitmap,
                            centerX - halfWidth,
                            centerY - halfWidth + textGap - this.digitOffset,
                            borderPaint);
                    borderPaint.setColorFilter(null);
                }
            }
            // Labels on a photo use highlightTextPaint with the letter typeface; other labels use
            // textPaint with the digit typeface.
            canvas.drawText(text, centerX, textGap + centerY, asMask ? highlightTextPaint : textPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            // Bounding box of the whole grid; e.g. centerX 540, keyStep 290, keyRadius 115 gives x
            // between 135 and 945.
            int minX = centerX - keyStep - keyRadius;
            int maxX = centerX + keyStep + keyRadius;
            int minY = centerY - keyStep - keyRadius;
            int maxY = centerY + keyStep * 2 + keyRadius;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (x > minX && x < maxX && y > minY && y < maxY) {
                        // Find the key under the touch point: middle column first, then the side columns
                        if (x >= centerX - keyRadius && x <= centerX + keyRadius) {
                            if (y <= centerY - keyStep + keyRadius) {
                                // The middle column is checked from the top down; a y that falls
                                // in a gap between rows matches nothing and pressedDigit stays
                                // null.
                                pressedDigit = digits[2];
                            } else if (y >= centerY + keyStep * 2 - keyRadius) {
                                pressedDigit = digits[0];
                            } else if (y >= centerY - keyRadius && y <= centerY + keyRadius) {
                                pressedDigit = digits[5];
                            } else if (y >= centerY + keyStep - keyRadius && y <= centerY + keyStep + keyRadius) {
                                pressedDigit = digits[8];
                            }
                        } else if (x <= minX + keyRadius * 2 || x >= maxX - keyRadius * 2) {
                            boolean left = x <= minX + keyRadius * 2;
                            if (y <= minY + keyRadius * 2) {
                                pressedDigit = left ? digits[1] : digits[3];
                            } else if (y >= centerY + keyStep - keyRadius && y <= centerY + keyStep + keyRadius) {
                                pressedDigit = left ? digits[7] : digits[9];
                            } else if (y >= centerY - keyStep && y <= centerY + keyStep) {
                                pressedDigit = left ? digits[4] : digits[6];
                            }
                        }
                        // A touch inside the box but on no key is not taken, and the event falls
                        // through to super.onTouchEvent.
                        if (pressedDigit != null) {
                            pressed = true;
                        } else {
                            break;
                        }
                        // Only keys drawn in the mask (no photo, or any key when borders are
                        // shown) get the mask press effect; photo-only keys rely on the alpha
                        // change in drawDigit.
                        if (showPhotoBorder || !digitBitmaps.containsKey(pressedDigit)) {
                            int digitValue = Integer.parseInt(pressedDigit);
                            // With shuffled digits the key position is the digit's index
                            if (randomPin) {
                                for (int n = 0; n < digits.length; n++) {
                                    if (pressedDigit.equals(digits[n])) {
                                        digitValue = n;
                                        break;
                                    }
                                }
                            }
                            // digitValue is now a grid position 0 to 9, laid out as in
                            // setMaskAlpha.
                            switch (digitValue) {
                                case 0:
                                    pressCenter[0] = centerX;
                                    pressCenter[1] = centerY + keyStep * 2;
                                    break;

                                case 1:
                                    pressCenter[0] = centerX - keyStep;
                                    pressCenter[1] = centerY - keyStep;
                                    break;

                                case 2:
                                    pressCenter[0] = centerX;
                                    pressCenter[1] = centerY - keyStep;
                                    break;

                                case 3:
                                    pressCenter[0] = centerX + keyStep;
                                    pressCenter[1] = centerY - keyStep;
                                    break;

                                case 4:
                                    pressCenter[0] = centerX - keyStep;
                                    pressCenter[1] = centerY;
                                    break;

                                case 5:
                                    pressCenter[0] = centerX;
                                    pressCenter[1] = centerY;
                                    break;

                                case 6:
                                    pressCenter[0] = centerX + keyStep;
                                    pressCenter[1] = centerY;
                                    break;

                                case 7:
                                    pressCenter[0] = centerX - keyStep;
                                    pressCenter[1] = centerY + keyStep;
                                    break;

                                case 8:
                                    pressCenter[0] = centerX;
                                    pressCenter[1] = centerY + keyStep;
                                    break;

                                case 9:
                                    pressCenter[0] = centerX + keyStep;
                                    pressCenter[1] = centerY + keyStep;
                                    break;
                            }
                            // Erases the pressed-key shape with a fill, opening the whole key so
                            // the pressed look shows through.
                            clearPaint.setXfermode(eraseMode);
                            clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            maskCanvas.drawBitmap(pressBitmap,
                                    pressCenter[0] - pressBitmap.getWidth() / 2,
                                    pressCenter[1] - pressBitmap.getHeight() / 2,
                                    clearPaint);
                            clearPaint.setXfermode(null);
                            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            strokePaint.setColor(pressColor);
                        }
                        invalidate();
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        pressed = false;
                        // Restore the pressed key to its normal look
                        if (pressedDigit != null
                                && (showPhotoBorder || !digitBitmaps.containsKey(pressedDigit))) {
                            clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            clearPaint.setColor(Color.BLACK);
                            // Half the side of the square repainted black, one border width wider
                            // than the key so the pressed shape's edges are covered too.
                            int drawn = keyRadius + borderWidth;
                            maskCanvas.drawCircle(pressCenter[0], pressCenter[1], keyRadius, clearPaint);
                            clipRect.left = pressCenter[0] - drawn;
                            clipRect.top = pressCenter[1] - drawn;
                            clipRect.right = pressCenter[0] + drawn;
                            clipRect.bottom = pressCenter[1] + drawn;
                            maskCanvas.drawRect(clipRect, clearPaint);
                            clearPaint.setStyle(Paint.Style.STROKE);
                            clearPaint.setXfermode(eraseMode);
                            maskCanvas.drawBitmap(normalBitmap,
                                    pressCenter[0] - normalBitmap.getWidth() / 2,
                                    pressCenter[1] - normalBitmap.getHeight() / 2,
                                    clearPaint);
                            clearPaint.setXfermode(null);
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setColor(normalColor);
                            maskCanvas.drawBitmap(normalBitmap,
                                    pressCenter[0] - normalBitmap.getWidth() / 2,
                                    pressCenter[1] - normalBitmap.getHeight() / 2,
                                    strokePaint);
                        }
                        // A cancelled gesture restores the key but adds no digit.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            invalidate();
                            pressedDigit = null;
                            return true;
                        }
                        String digit = String.valueOf(pressedDigit);
                        // Once enteredCount reaches the indicator count, further presses add
                        // nothing; they only mark the last indicator again.
                        if (enteredCount < indicators.size()) {
                            cancelView.setText("Delete");
                            this.input.append(digit);
                            enteredCount++;
                        }
                        // A mismatch shakes the indicators, and the shake's end clears the entry;
                        // a match posts the unlock after 200 ms, removing any unlock already
                        // queued so it runs once.
                        if (enteredCount >= indicators.size()) {
                            if (!this.input.toString().equals(password)) {
                                shakeIndicators();
                            } else {
                                removeCallbacks(unlockRunnable);
                                postDelayed(unlockRunnable, 200);
                            }
                        }
                        // Marks the indicator for the digit just entered and, when animateFeedback
                        // is on, plays its pulse.
                        if (enteredCount > 0) {
                            indicators.get(enteredCount - 1).setImageResource(R.drawable.pin_press);
                            if (animateFeedback) {
                                playCycleAnimation(context, indicators.get(enteredCount - 1));
                            }
                        }
                        invalidate();
                        pressedDigit = null;
                        return true;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Input path for plain mode: maps the button to its label and follows the same add-then-check
     * steps as ACTION_UP.
     */
    @Override
    public void onClick(View v) {
        // Default for ids that no case matches; only the ten buttons and the cancel view are given
        // this listener.
        String digit = "0";
        switch (v.getId()) {
            case R.id.pin_btn1:
                digit = randomPin ? digits[1] : "1";
                break;

            case R.id.pin_btn2:
                digit = randomPin ? digits[2] : "2";
                break;

            case R.id.pin_btn3:
                digit = randomPin ? digits[3] : "3";
                break;

            case R.id.pin_btn4:
                digit = randomPin ? digits[4] : "4";
                break;

            case R.id.pin_btn5:
                digit = randomPin ? digits[5] : "5";
                break;

            case R.id.pin_btn6:
                digit = randomPin ? digits[6] : "6";
                break;

            case R.id.pin_btn7:
                digit = randomPin ? digits[7] : "7";
                break;

            case R.id.pin_btn8:
                digit = randomPin ? digits[8] : "8";
                break;

            case R.id.pin_btn9:
                digit = randomPin ? digits[9] : "9";
                break;

            case R.id.pin_btn0:
                digit = randomPin ? digits[0] : "0";
                break;

            case R.id.cancel:
                // With nothing typed, the button leaves the keypad by moving a ViewPager parent to
                // page 1.
                if (enteredCount == 0) {
                    ViewParent parent = getParent();
                    if (parent instanceof ViewPager) {
                        ((ViewPager) parent).setCurrentItem(1);
                    }
                    return;
                }
                // With digits typed it removes the last one and clears its indicator; the text
                // goes back to cancel when none are left.
                input.deleteCharAt(input.length() - 1);
                indicators.get(enteredCount - 1).setImageResource(R.drawable.pin_normal);
                enteredCount--;
                if (enteredCount == 0 && cancelView != null) {
                    cancelView.setText(R.string.cancel);
                }
                return;
        }
        if (enteredCount < indicators.size()) {
            input.append(digit);
            enteredCount++;
        }
        if (enteredCount >= indicators.size()) {
            if (!input.toString().equals(password)) {
                shakeIndicators();
            } else {
                removeCallbacks(unlockRunnable);
                postDelayed(unlockRunnable, 200);
            }
        }
        if (enteredCount > 0) {
            indicators.get(enteredCount - 1).setImageResource(R.drawable.pin_press);
            if (animateFeedback) {
                playCycleAnimation(context, indicators.get(enteredCount - 1));
            }
            if (cancelView != null) cancelView.setText("Delete");
        }
    }

    public final void setFinishPending(boolean finishPending) {
        this.finishPending = finishPending;
    }

    public final void setLockPending(boolean b) {
        lockPending = true;
    }

    public final void setWarnPending(boolean b) {
        warnPending = true;
    }

    /**
     * Clears finish, lock and warn but leaves clearPending as setClearPending set it.
     */
    public final void resetPending() {
        warnPending = false;
        lockPending = false;
        finishPending = false;
    }

    public final void setClearPending(boolean clearPending) {
        this.clearPending = clearPending;
    }

    /**
     * On a match, tells the listener which outcome to show, in this order of priority: finish,
     * lock, warn, clear, then a plain reset.
     */
    private Runnable unlockRunnable = new Runnable() {
        @Override
        public final void run() {
            if (rootListener != null) {
                if (finishPending) {
                    rootListener.setMessage(null);
                    rootListener.reset();
                } else if (lockPending) {
                    rootListener.showLocked();
                } else if (warnPending) {
                    rootListener.showWarning();
                } else if (clearPending) {
                    rootListener.showClear();
                } else {
                    rootListener.reset();
                }
                // Dropping the listener means a second match or an emergency tap after unlocking
                // reaches no one.
                rootListener = null;
            }
        }
    };

    /**
     * The animation is loaded and given this view as listener once; later wrong entries start it
     * again only after it has ended, so it is not restarted mid-shake.
     */
    private void shakeIndicators() {
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
            shakeAnimation.setAnimationListener(this);
            indicatorLayout.startAnimation(shakeAnimation);
        } else if (shakeAnimation.hasEnded()) {
            indicatorLayout.startAnimation(shakeAnimation);
        }
    }

    /**
     * Plays cycle_out, then cycle_in after a start offset of cycle_out's duration;
     * AnimationSet(false) lets each keep its own interpolator.
     */
    private static void playCycleAnimation(Context context, View target) {
        try {
            Animation cycleOut = AnimationUtils.loadAnimation(context, R.anim.cycle_out);
            Animation cycleIn = AnimationUtils.loadAnimation(context, R.anim.cycle_in);
            AnimationSet cycle = new AnimationSet(false);
            cycle.addAnimation(cycleOut);
            cycleIn.setStartOffset(cycleOut.getDuration());
            cycle.addAnimation(cycleIn);
            target.startAnimation(cycle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs when the shake ends, the only animation with this listener: it wipes the entry so the
     * next attempt starts empty.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        enteredCount = 0;
        input.delete(0, input.length());
        for (ImageView indicator : indicators) {
            indicator.setImageResource(R.drawable.pin_normal);
        }
        if (cancelView != null) {
            cancelView.setText(R.string.cancel);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Must be called again after each unlock, because unlockRunnable clears the listener.
     */
    public final void setListener(RootView listener) {
        this.rootListener = listener;
    }
}
