package com.melvovel.aiqcore.ui.keyboard;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * LinearLayout to detect if keyboard is visible or not, it allows to attach a single listener
 * that will be notified when visibility changes. Please note that assuming different height values
 * (if device has soft navigation keys for example), this might not be reliable
 */
public class KeyboardSensitiveLayout extends LinearLayout implements KeyboardDetector {

    private static final String TAG = "KeyboardSensitiveLayout";

    /**
     * If we don't have an action bar, just use this value instead
     */
    private static final int DEFAULT_ACTION_BAR_HEIGHT = 112;

    /**
     * If we can't determine display height, just use this one instead (no layout enabled)
     */
    private static final int DEFAULT_DISPLAY_HEIGHT = 1000;

    /**
     * Just assume that's minimum error distance for a keyboard to be invisible or visible
     */
    private static final int KEYBOARD_HEIGHT = 100;

    /** Display height */
    private final int displayHeight;

    /** Previous keyboard state */
    private boolean keyboardVisible = false;

    /** listener to nofity on change */
    KeyboardVisibilityChangedListener listener;

    public KeyboardSensitiveLayout(Context context){
        this(context, null);
    }

	/**
	 * Default constructor
	 */
	public KeyboardSensitiveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Layout previews have no real window manager, so a fixed height stands in and no
        // visibility change is computed against a real display.
        if (isInEditMode()) {
            displayHeight = DEFAULT_DISPLAY_HEIGHT;
        } else {
            final Point outSize = new Point();
            final TypedValue tv = new TypedValue();
            final int actionBarHeight;
            // Resolve the theme's action bar size so it is subtracted from the display height;
            // without it the bar alone could exceed the threshold.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                        getResources().getDisplayMetrics());
            } else {
                actionBarHeight = DEFAULT_ACTION_BAR_HEIGHT;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Display.getSize only exists from API 13, so older releases use the deprecated
            // getHeight.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                //noinspection deprecation
                displayHeight = display.getHeight() - actionBarHeight;
            } else {
                display.getSize(outSize);
                displayHeight = outSize.y - actionBarHeight;
            }
        }
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keep the previous value before recomputing, so the listener fires only on a real change
        // and never on the first layout if the keyboard starts hidden.
        boolean oldKeyboardVisible = keyboardVisible;
        // Measured height of this view in pixels, which shrinks when the window is resized for a
        // keyboard.
        int layoutHeight = bottom - top;
        // Space missing below the layout. For example, a 1920 px display with a 112 px action bar
        // gives 1808; a 1208 px layout leaves 600, so the keyboard counts as visible.
        int heightDifference = displayHeight - layoutHeight;

        // Gaps of up to 100 px count as hidden, which absorbs small status or navigation bar
        // differences.
        keyboardVisible = heightDifference > KEYBOARD_HEIGHT;
        // notify for change
        if(oldKeyboardVisible != keyboardVisible && listener != null) {
            listener.onVisibilityChanged(keyboardVisible);
        }
    }

    @Override
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    @Override
    public void setKeyboardVisibilityChangedListener(KeyboardVisibilityChangedListener listener) {
        this.listener = listener;
    }
}
