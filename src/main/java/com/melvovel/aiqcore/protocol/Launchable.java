/*
 * Models a launchable document. Its name and mock flag come from the document's JSON content, from
 * a Builder or from a database row, and it exposes paths to its "icon" and "content" attachments.
 * Every way of making one (from, fromCursor, Builder.build) fixes the type to TYPE. isDownloaded
 * checks the download status of every attachment. getPath resolves the content attachment through
 * the current account's attachment storage.
 */
package com.melvovel.aiqcore.protocol;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.managers.AttachmentFileManager;
import com.google.gson.JsonObject;

import java.io.File;

public class Launchable extends Document {

    private static final String TAG = "Launchable";

    public static final String TYPE = "_launchable";

    public static final String FIELD_NAME = "name";

    public static final String FIELD_CONFIG = "config";

    /**
     * Key inside the "config" object, not at the top level of content.
     */
    public static final String FIELD_MOCK = "mock";

    private String name;

    private boolean mockModeEnabled;

    public static class Builder extends GenericDocumentBuilder<Builder> {

        String name;
        boolean mockModeEnabled;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withMockMode(boolean enabled) {
            this.mockModeEnabled = enabled;
            return this;
        }

        /**
         * Sets the type before constructing, so a launchable built here always carries TYPE
         * whatever the generic builder was given.
         */
        public Launchable build() {
            this.type = Launchable.TYPE;
            return new Launchable(this);
        }
    }

    /**
     * The Document copy constructor fills the base fields, then the launchable fields are read
     * from content. For {"name":"Map","config":{"mock":true}} the name becomes "Map" and mock mode
     * is on; a missing key leaves the name null or mock mode off.
     */
    Launchable(Document document) {
        super(document);
        // Override type from launchables
        type = TYPE;

        if (content.has(FIELD_NAME))
        {
            this.name = this.content.get(FIELD_NAME).getAsString();
        }
        if (content.has(FIELD_CONFIG)) {
            JsonObject config = content.get(FIELD_CONFIG).getAsJsonObject();
            if (config.has(FIELD_MOCK)) {
                this.mockModeEnabled = config.get(FIELD_MOCK).getAsBoolean();
            }
        }
    }

    Launchable(Builder builder) {
        super(builder);
        this.name = builder.name;
        this.mockModeEnabled = builder.mockModeEnabled;
    }

    public static Launchable from(Document document) {
        return new Launchable(document);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Both getters return the local path stored on the attachment, or an empty string when no
     * attachment has that name.
     */
    public String getIconPath() {
        Attachment attachment = getAttachmentWithName("icon");
        return attachment != null ? attachment.getLocalPath() : "";
    }

    public String getContentPath() {
        Attachment attachment = getAttachmentWithName("content");
        return attachment != null ? attachment.getLocalPath() : "";
    }

    /**
     * Unlike getContentPath, this asks the current account's attachment file manager, keyed by the
     * account hash, where the content file lives and returns that location as a file URI string.
     * It returns an empty string when there is no content attachment.
     */
    public String getPath(Context context) {
        Attachment attachment = getAttachmentWithName("content");
        if (null != attachment) {
            String accountHash = AiqAccountManagerImpl.getInstance().getAccount().getHashCode();
            AttachmentFileManager attachmentFileManager = new AttachmentFileManager(context, accountHash);
            final String attachmentPath = attachmentFileManager.getAttachmentPath(attachment);
            Uri uri = Uri.fromFile(new File(attachmentPath));
            return uri.toString();
        } else {
            return "";
        }
    }

    public boolean isMockModeEnabled() {
        return this.mockModeEnabled;
    }

    /**
     * True only when every attachment has finished downloading; a single unfinished attachment
     * makes it false.
     */
    public boolean isDownloaded() {
        if (attachments != null && attachments.length > 0) {
            boolean downloaded = true;
            for (Attachment attachment : attachments) {
                // 2 marks an attachment as downloaded
                if (attachment.downloadStatus != DownloadStatus.FINISHED) downloaded = false;
            }
            return downloaded;
        }

        // A launchable with no attachments counts as downloaded, but the case is logged and
        // reported as an issue.
        Log.w(TAG, "Launchable " + this.name + " doesn't have any attachments! Something might be fishy");
        AiqLogging.getInstance().sendIssue("Launchable (" + this.name + ") doesn't have any attachments");
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMockModeEnabled(boolean mockModeEnabled) {
        this.mockModeEnabled = mockModeEnabled;
    }

    /**
     * The mock column is an integer, and any non-zero value, such as 1, turns mock mode on.
     */
    public static Launchable fromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        boolean mockModeEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("mock")) != 0;
        String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
        return new Builder().withId(id).withName(name).withMockMode(mockModeEnabled).inSolution(solution).build();
    }

    /**
     * Linear search by exact name; the first match wins.
     */
    private Attachment getAttachmentWithName(String name) {
        for (Attachment attachment : this.attachments) {
            if (attachment.name.equals(name)) {
                return attachment;
            }
        }
        return null;
    }
}
