package com.melvovel.aiqcordova.ui.navbar;

import android.app.Activity;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * This class manages the navigation bar for the application. The navigation bar contains up to three
 * buttons that can change it's label and icon at runtime.
 *
 */
public class NavigationBar {
    private static final String TAG = NavigationBar.class.getSimpleName();

    /**
     * Implemented by an Activity; the bar casts the listener to Activity to post notifications on
     * the UI thread.
     */
    public interface OnNavigationBarButtonsListener {
        void navigationBarButtonsUpdated();
    }

    /**
     * Counts only buttons whose visible flag is set; add, delete, update and clean keep it in step
     * with the buttons map.
     */
    private int numberOfVisibleButtons;
    private final int MAX_VISIBLE_BUTTONS = 3;

    private SparseArrayCompat<NavigationBarButton> buttons;

    private OnNavigationBarButtonsListener listener;

    public NavigationBar(OnNavigationBarButtonsListener listener) {
        buttons = new SparseArrayCompat<>();

        this.listener = listener;
    }

    /**
     * Rejects a visible button once three are visible and returns null; invisible buttons are
     * always accepted. A button with an existing id replaces the old entry, which then no longer
     * counts.
     */
    public NavigationBarButton addButton(NavigationBarButton button) {
        if (button.isVisible()) {
            if (numberOfVisibleButtons == MAX_VISIBLE_BUTTONS) {
                Log.w(TAG, "Maximum number of visible buttons already reached");
                return null;
            }
        }

        Log.d(TAG, "Adding button [button]: [" + button + "]");

        // Keyed by the button id, so getButton, deleteButton and updateButton look it up by that
        // id.
        final NavigationBarButton replaced = buttons.get(button.getId());
        if (replaced != null && replaced.isVisible()) {
            numberOfVisibleButtons--;
        }
        buttons.append(button.getId(), button);
        if (button.isVisible()) {
            numberOfVisibleButtons++;
        }

        invokeOnNavigationBarButtonsListener();

        return button;
    }

    /**
     * Returns false and notifies nobody when no button has the id; otherwise decrements the count
     * if the removed button was visible.
     */
    public boolean deleteButton(int id) {
        NavigationBarButton button = buttons.get(id);
        if (button != null) {
            buttons.remove(id);
            if (button.isVisible()) {
                numberOfVisibleButtons --;
            }

            invokeOnNavigationBarButtonsListener();

            return true;
        }
        return false;
    }

    /**
     * Returns null when the id is unknown, the resulting image path is empty, or the change would
     * make a fourth button visible; the listener fires only on success.
     */
    public NavigationBarButton updateButton(int id, JSONObject json) {
        if (updateButtonProperties(buttons.get(id), json)) {
            invokeOnNavigationBarButtonsListener();
            return buttons.get(id);
        }
        return null;
    }

    public NavigationBarButton getButton(int id) {
        return buttons.get(id);
    }

    public SparseArrayCompat<NavigationBarButton> getButtons() {
        return buttons;
    }

    /**
     * Swaps in a new map rather than clearing, so a map obtained earlier from getButtons keeps the
     * old buttons.
     */
    public void clean() {
        buttons = new SparseArrayCompat<>();
        numberOfVisibleButtons = 0;
        invokeOnNavigationBarButtonsListener();
    }

    /**
     * Each property keeps the button's current value when the JSON omits it. All checks run before
     * any setter, so a rejected update leaves the button and the count unchanged.
     */
    private boolean updateButtonProperties(NavigationBarButton button, JSONObject properties) {
        if (button == null) {
            return false;
        }

        boolean visible = properties.optBoolean(NavigationBarButton.FIELD_VISIBLE, button.isVisible());
        String iconPath = properties.optString(NavigationBarButton.FIELD_IMAGE, button.getImagePath());
        String absoluteIconPath = properties.optString(NavigationBarButton.FIELD_ABSOLUTE_IMAGE_PATH, button.getAbsoluteImagePath());
        String label = properties.optString(NavigationBarButton.FIELD_LABEL, button.getLabel());
        boolean enabled = properties.optBoolean(NavigationBarButton.FIELD_ACTIVE, button.isActive());

        // An explicit empty image, or a button that never had one, fails the whole update.
        if (TextUtils.isEmpty(iconPath)) {
            Log.w(TAG, "Trying to set the image path to empty string");
            return false;
        }

        /*
         *  This handles if a user tries to change you button from visible to invisible or
         *  the other way around. If there is already 3 visible button, and all visible button should
         *  be visible, the maximum limit of 3 will take over and the button will remain invisible.
        */
        if (button.isVisible()) {
            if (!visible) {
                numberOfVisibleButtons--;
            }
        } else {
            if (visible) {
                // Example: with 3 visible buttons, setting a hidden one visible returns false and
                // it stays hidden.
                if (numberOfVisibleButtons >= MAX_VISIBLE_BUTTONS) {
                    Log.w(TAG, "Maximum number of visible buttons already reached");
                    return false;
                }
                numberOfVisibleButtons++;
            }
        }

        button.setVisible(visible);
        button.setImagePath(iconPath);
        button.setAbsoluteImagePath(absoluteIconPath);
        button.setLabel(label);
        button.setActive(enabled);

        return true;
    }

    /**
     * Throws ClassCastException if the listener is not an Activity; notification is posted to the
     * UI thread, so it may run after the calling method returns.
     */
    private void invokeOnNavigationBarButtonsListener() {
        if (listener != null) {
            ((Activity) listener).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.navigationBarButtonsUpdated();
                }
            });
        }
    }
}
