/*
 * Identity and placement of a document: id, type, solution and launchable, taken either from a
 * self-typed builder or from another instance. The builder constructor maps a missing solution to
 * "_global", while the copy constructor and setSolution store values exactly as given. Equality
 * compares id and solution only, and asContentValues writes the four fields under their column
 * names for subclasses to extend.
 */
package com.melvovel.aiqcore.protocol;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Meta information for a document from the platform.
 */
public abstract class DocumentMetaData {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_TYPE = "_type";
    public static final String FIELD_SOLUTION = "_solution";
    public static final String FIELD_LAUNCHABLE = "_launchable";
    public static final String GLOBAL_SOLUTION_ID = "_global";

    String id;
    String type;
    String solution;
    String launchable;

    /**
     * Copies the values exactly, with no default for an empty solution.
     */
    DocumentMetaData(DocumentMetaData metaData) {
        id = metaData.id;
        type = metaData.type;
        solution = metaData.solution;
        launchable = metaData.launchable;
    }

    DocumentMetaData(GenericBuilder builder) {
        id = builder.id;
        type = builder.type;
        solution = builder.solution;
        launchable = builder.launchable;

        // Decides the stored solution: a null or "" value becomes "_global", and any other value
        // is kept.
        if (TextUtils.isEmpty(builder.solution)) {
            solution = GLOBAL_SOLUTION_ID;
        } else {
            solution = builder.solution;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (o instanceof DocumentMetaData) {
            DocumentMetaData metaData = (DocumentMetaData) o;
            // Type and launchable are ignored; a null id or solution on the other object throws
            // NullPointerException.
            return metaData.id.equals(id) && metaData.solution.equals(solution);
        }

        return super.equals(o);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSolution() {
        return solution;
    }

    public String getLaunchable() {
        return launchable;
    }

    /**
     * Subclasses call this first and then add their own columns to the same row.
     */
    public ContentValues asContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("type", type);
        cv.put("solution", solution);
        cv.put("launchable", launchable);

        return cv;
    }

    /**
     * Skips the "_global" default, so null or "" is stored exactly as given.
     */
    public void setSolution(String solution) {
        this.solution = solution;
    }

    public void setLaunchable(String launchable) {
        this.launchable = launchable;
    }

    public static abstract class GenericBuilder<B extends GenericBuilder<B>> {
        String id;
        String type;
        String solution;
        String launchable;

        protected GenericBuilder() {
        }

        public B withId(String id) {
            this.id = id;
            return (B) this;
        }

        public B ofType(String type) {
            this.type = type;
            return (B) this;
        }

        public B inSolution(String solution) {
            this.solution = solution;
            return (B) this;
        }

        public B belongingToLaunchable(String launchable) {
            this.launchable = launchable;
            return (B) this;
        }
    }
}
