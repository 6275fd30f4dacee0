/*
 * Abstract base for messages. It adds a creation time and a JSON payload to document metadata and
 * declares the field names that messages share. A subclass extends GenericMessageBuilder so that
 * createdAt and withPayload return the subclass builder and calls chain, then passes that builder
 * to the builder constructor.
 */
package com.melvovel.aiqcore.protocol;

import org.json.JSONObject;

/**
 * A generic class for all messages.
 */

abstract public class Message extends DocumentMetaData {

    public static final String FIELD_CREATED = "created";

    public static final String FIELD_DESTINATION = "destination";

    public static final String FIELD_EXPECT_RESPONSE = "expectResponse";

    public static final String FIELD_ID = "_id";

    public static final String FIELD_IS_URGENT = "urgent";

    public static final String FIELD_LAUNCHABLE = "launchable";

    public static final String FIELD_PAYLOAD = "payload";

    public static final String FIELD_SOLUTION = "_solution";

    public static final String FIELD_STATE = "state";

    public static final String FIELD_STATUS_BODY = "body";

    long creationTime;

    JSONObject payload;

    /**
     * B is the concrete builder type; each subclass names itself as B, as ServerMessage.Builder
     * does, which is what makes the (B) this casts hold.
     */
    protected static abstract class GenericMessageBuilder<B extends GenericMessageBuilder<B>> extends GenericBuilder<B> {

        long creationTime;

        JSONObject payload;

        @SuppressWarnings("unchecked")
        public B createdAt(long creationTime) {
            this.creationTime = creationTime;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withPayload(JSONObject payload) {
            this.payload = payload;
            return (B) this;
        }
    }

    Message(GenericMessageBuilder builder) {
        super(builder);
        creationTime = builder.creationTime;
        payload = builder.payload;
    }

    Message(Message message) {
        super(message);
    }

    public long getCreationTime() {
        return creationTime;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
