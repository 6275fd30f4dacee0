/*
 * Models a message sent by the server. On top of Message it carries a revision, activation and
 * expiry times, and urgent, relevant and read flags. from builds one from a synced document,
 * fromCursor rebuilds one from a database row, and asContentValues produces that row. fromCursor
 * reads exactly the column names asContentValues writes, so the two must change together. All
 * fields are set through Builder.
 */
package com.melvovel.aiqcore.protocol;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

/**
 * <p/>
 * Represents a message received from a server.
 *
 */
public class ServerMessage extends Message {

    public static final String FIELD_ACTIVE_FROM = "activeFrom";
    public static final String FIELD_EXPIRY_TIME = "expiryTime";
    public static final String FIELD_IS_RELEVANT = "relevant";
    public static final String FIELD_IS_READ = "read";

    /**
     * Revision of the document the message was built from.
     */
    long revision;

    /**
     * Time from which the message applies; from falls back to the creation time when the content
     * has none.
     */
    long activeFrom;

    long expiryTime;

    boolean urgent;

    boolean relevant;

    boolean read;

    public static class Builder extends GenericMessageBuilder<Builder> {

        long revision;

        long activeFrom;

        /**
         * Defaults to Long.MAX_VALUE, the same value from uses for a message without an expiry
         * time, so both paths treat the message as never expiring.
         */
        long expiryTime = Long.MAX_VALUE;

        boolean urgent;

        boolean relevant;

        boolean read;

        public Builder atRevision(long revision) {
            this.revision = revision;
            return this;
        }

        public Builder activeFrom(long activeFrom){
            this.activeFrom = activeFrom;
            return this;
        }

        public Builder expiresAt(long expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        public Builder urgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        public Builder relevant(boolean relevant) {
            this.relevant = relevant;
            return this;
        }

        public Builder read(boolean read) {
            this.read = read;
            return this;
        }

        public ServerMessage build() {
            return new ServerMessage(this);
        }
    }

    ServerMessage(Builder builder) {
        super(builder);
        this.revision = builder.revision;
        this.activeFrom = builder.activeFrom;
        this.expiryTime = builder.expiryTime;
        this.urgent = builder.urgent;
        this.relevant = builder.relevant;
        this.read = builder.read;
    }

    /**
     * The copy constructor also copies revision and activeFrom.
     */
    ServerMessage(ServerMessage message) {
        super(message);
        revision = message.revision;
        activeFrom = message.activeFrom;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The message a feed document of type "_servermessage" carries: the message type and times
     * are read from its content; the payload stays in the document. A missing expiry time means
     * the message does not expire.
     */
    public static ServerMessage from(Document document) {
        JsonObject content = document.getContent();
        // A missing created field becomes 0, and activeFrom then falls back to that value too, so
        // content with no times gives 0 for both. read is never set here, so a message built from
        // a document starts unread.
        long created = content.has(FIELD_CREATED) ? content.get(FIELD_CREATED).getAsLong() : 0;
        return new Builder()
                .withId(document.getId())
                .ofType(content.has("type") ? content.get("type").getAsString() : "")
                .inSolution(document.getSolution())
                .belongingToLaunchable(document.getLaunchable())
                .atRevision(document.getRevision())
                .createdAt(created)
                .activeFrom(content.has(FIELD_ACTIVE_FROM) ? content.get(FIELD_ACTIVE_FROM).getAsLong() : created)
                .expiresAt(content.has(FIELD_EXPIRY_TIME) ? content.get(FIELD_EXPIRY_TIME).getAsLong() : Long.MAX_VALUE)
                .urgent(content.has(FIELD_IS_URGENT) && content.get(FIELD_IS_URGENT).getAsBoolean())
                .relevant(content.has(FIELD_IS_RELEVANT) && content.get(FIELD_IS_RELEVANT).getAsBoolean())
                .build();
    }

    /**
     * Keys match the ServerMessage table columns read back in fromCursor.
     */
    public ContentValues asContentValues() {
        // The read, relevant and urgent flags are stored as 1 or 0, and fromCursor decodes any
        // non-zero value as true. notificationSent is written as 0 for every row produced here.
        // The payload is not part of the row.
        ContentValues cv = new ContentValues();

        cv.put("documentId", id);
        cv.put("rev", revision);
        cv.put("type", type);
        cv.put("launchable", launchable);
        cv.put("activeFrom", activeFrom);
        cv.put("creationTime", creationTime);
        cv.put("expiryTime", expiryTime);
        cv.put("read", read ? 1 : 0);
        cv.put("relevant", relevant ? 1 : 0);
        cv.put("urgent", urgent ? 1 : 0);
        cv.put("notificationSent", 0);
        cv.put("solution", solution);

        return cv;
    }

    /**
     * Rebuilds a message from a row shaped by asContentValues. Neither the payload nor
     * notificationSent is read, so the rebuilt message has a null payload.
     */
    public static ServerMessage fromCursor(Cursor cursor) {
        return new Builder()
                .withId(cursor.getString(cursor.getColumnIndexOrThrow("documentId")))
                .ofType(cursor.getString(cursor.getColumnIndexOrThrow("type")))
                .inSolution(cursor.getString(cursor.getColumnIndexOrThrow("solution")))
                .belongingToLaunchable(cursor.getString(cursor.getColumnIndexOrThrow("launchable")))
                .atRevision(cursor.getLong(cursor.getColumnIndexOrThrow("rev")))
                .createdAt(cursor.getLong(cursor.getColumnIndexOrThrow("creationTime")))
                .activeFrom(cursor.getLong(cursor.getColumnIndexOrThrow("activeFrom")))
                .expiresAt(cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime")))
                .urgent(cursor.getInt(cursor.getColumnIndexOrThrow("urgent")) != 0)
                .relevant(cursor.getInt(cursor.getColumnIndexOrThrow("relevant")) != 0)
                .read(cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0)
                .build();
    }
}
