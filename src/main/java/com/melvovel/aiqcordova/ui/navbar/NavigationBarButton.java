/*
 * Holds one navigation bar button's id, image paths, label, visibility, enabled flag and onClick
 * value, built from a JSON object whose keys are the FIELD_ constants. An id comes from the JSON
 * or, when absent, from a counter shared by every instance. NavigationBar reads the same keys when
 * it updates a button and uses isVisible to count visible buttons, while equality rests on the id
 * alone.
 */
package com.melvovel.aiqcordova.ui.navbar;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the data for a navigation bar button.
 *
 */
public class NavigationBarButton {
    private static final String TAG = NavigationBarButton.class.getSimpleName();

    public static final String FIELD_ABSOLUTE_IMAGE_PATH = "absoluteImagePath";
    /**
     * The active flag is read and written under the key "enabled", both here and by NavigationBar
     * when it updates a button.
     */
    public static final String FIELD_ACTIVE  = "enabled";
    public static final String FIELD_ID = "id";
    public static final String FIELD_IMAGE = "image";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_ONCLICK = "onClick";
    public static final String FIELD_VISIBLE = "visible";

    private static final int DELTA = 1;

    /**
     * Static, so generated ids come from one sequence for all buttons; the first generated id is 1
     * because addAndGet increments before returning.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();

    private int id;
    private String imagePath;
    private String absoluteImagePath;

    private String label;

    private boolean visible;
    private boolean active;

    private String onClick;

    public NavigationBarButton(JSONObject button) {
        if (button.has(FIELD_ID)) {
            // If "id" is present but not an int, getInt throws and id keeps its default of 0.
            try {
                id = button.getInt(FIELD_ID);
            } catch (JSONException e) {
                // NOP
            }
        } else {
            id = idGenerator.addAndGet(DELTA);
        }

        // Both image keys are required: if either is missing, construction stops here, so label
        // stays null and active and visible stay false, though imagePath may already be set.
        try {
            imagePath = button.getString(FIELD_IMAGE);
            absoluteImagePath = button.getString(FIELD_ABSOLUTE_IMAGE_PATH);
        } catch (JSONException e) {
            Log.w(TAG, "Trying to create button without an image [message]: [" + e.getMessage() + "]");
            return;
        }

        // Optional keys default to an empty label and a button that is enabled and visible.
        label = button.optString(FIELD_LABEL, "");
        active = button.optBoolean(FIELD_ACTIVE, true);
        visible = button.optBoolean(FIELD_VISIBLE, true);
    }

    public int getId() {
        return id;
    }

    public void setAbsoluteImagePath(String absoluteImagePath) {
        this.absoluteImagePath = absoluteImagePath;
    }

    public String getAbsoluteImagePath() {
        return absoluteImagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        // A null or empty path is ignored, so the previous image stays.
        if (!TextUtils.isEmpty(imagePath)) {
            this.imagePath = imagePath;
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getOnClick() {
        return onClick;
    }

    public void setOnClick(String onClick) {
        this.onClick = onClick;
    }

    public JSONObject getButtonAsJson() {
        // Writes id, image, enabled and visible, and label only when it is non-empty;
        // absoluteImagePath and onClick are not included.
        JSONObject button = new JSONObject();
        try {
            button.put(FIELD_ID, id);
            button.put(FIELD_IMAGE, imagePath);
            if (!TextUtils.isEmpty(label)) {
                button.put(FIELD_LABEL, label);
            }
            button.put(FIELD_ACTIVE, active);
            button.put(FIELD_VISIBLE, visible);

        } catch (JSONException e) {
            Log.w(TAG, "Could not create JSONObject from button [exception]: [" + e + "]");
        }

        return button;
    }

    @Override
    public boolean equals(Object other) {
        // Two buttons are equal when their ids match, whatever their other fields hold.
        return other instanceof NavigationBarButton && equals((NavigationBarButton)other);
    }

    public boolean equals(NavigationBarButton other) {
        return id == other.id;
    }

    @Override
    public String toString() {
        return "[ID: " + id + ", Image: " + imagePath + ", Label: " + label +
                ", Visible: " + visible + ", Enabled: " + active + ", OnClick index: " + onClick;
    }
}
