package com.melvovel.aiqcore.ui.keyboard;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class KeyboardSensitiveRelativeLayout extends RelativeLayout implements KeyboardDetector {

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
    private KeyboardVisibilityChangedListener listener;

    /**
     * Same detection as KeyboardSensitiveLayout, but it calls Display.getSize unconditionally, so
     * it needs API 13 or newer.
     */
    public KeyboardSensitiveRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            displayHeight = DEFAULT_DISPLAY_HEIGHT;
        } else {
            final Point outSize = new Point();
            final TypedValue tv = new TypedValue();
            final int actionBarHeight;
            // The action bar height is removed from the display height so that a layout filling
            // the space under the bar reads as keyboard hidden.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                        getResources().getDisplayMetrics());
            } else {
                actionBarHeight = DEFAULT_ACTION_BAR_HEIGHT;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(outSize);
            displayHeight = outSize.y - actionBarHeight;
        }
    }

    public KeyboardSensitiveRelativeLayout(Context ctx) {
        this(ctx, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        boolean oldKeyboardVisible = keyboardVisible;
        int layoutHeight = b - t;
        // Pixels between the display height, minus the action bar, and this view's height. For
        // example, 1808 minus 1808 gives 0, so the keyboard counts as hidden.
        int heightDifference = displayHeight - layoutHeight;

        // Threshold of 100 px. Anything larger is taken as a shown keyboard.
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
