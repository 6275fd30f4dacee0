package com.melvovel.aiqcore.ui.keyboard;

/**
 * Interface for detecting if keyboard is visible or not by the detecting layout
 */
public interface KeyboardDetector {
    /**
     * Interface for delivery visibility change events
     */
    public interface KeyboardVisibilityChangedListener {
        /**
         * Called from onLayout only when the visible state flips, so repeated layouts with the
         * same state produce no call.
         */
        void onVisibilityChanged(boolean visible);
    }

    /**
     *
     * @return true if keyboard is visible
     */
    boolean isKeyboardVisible();

    /**
     *
     * Sets the listener to notify on keyboard visibility changes, replacing any previous one
     *
     * @param listener listener to hook up
     */
    void setKeyboardVisibilityChangedListener(KeyboardVisibilityChangedListener listener);
}
