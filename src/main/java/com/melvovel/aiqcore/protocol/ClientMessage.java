/*
 * A message composed on the device and queued for a destination, stored locally and later uploaded
 * by sync. Every constructor runs initialize after the base constructor, giving the message a
 * random UUID, the current time and the QUEUED state. fromCursor builds a message that way and
 * then overwrites those three values with the stored ones, so a saved message keeps its identity
 * across reloads. The same fields are written three ways: asContentValues gives a table row,
 * asJson gives the status the page reads, and asJsonForSync gives the upload body, which leaves
 * out attachments and status.
 */
package com.melvovel.aiqcore.protocol;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Message created on the client. For further details, see the {@link Message} class.
 * Each instance gets a new id and creation time when it is constructed.
 */
public class ClientMessage extends Message {

    private static final String TAG = ClientMessage.class.getSimpleName();

    public static final String FIELD_ATTACHMENTS = "_attachments";

    String destination;
    MessageState state;
    boolean urgent;
    boolean expectResponse;
    /**
     * Set only when a message is read from storage; asJson tries to parse it as JSON.
     */
    String statusBody;
    /**
     * Named attachments as the page gave them: [{name, contentType, resourceUrl}].
     */
    JSONArray attachments;

    protected ClientMessage(Builder builder) {
        super(builder);

        // Runs after super, so its id, time and state replace anything the base constructor left
        // in those fields.
        initialize();
        destination = builder.destination;
        urgent = builder.urgent;
        expectResponse = builder.expectResponse;
        // A null builder array becomes an empty one, so messages made by the builder start with a
        // non-null list.
        attachments = builder.attachments != null ? builder.attachments : new JSONArray();
    }

    /**
     * Copies only the base message; destination, urgency, response flag and attachments keep Java
     * defaults (null or false).
     */
    protected ClientMessage(Message message) {
        super(message);

        initialize();
    }

    private void initialize() {
        id = UUID.randomUUID().toString();
        creationTime = System.currentTimeMillis();
        state = new MessageState(MessageState.QUEUED);
    }

    public String getDestination() {
        return destination;
    }

    public MessageState getState() {
        return state;
    }

    public String getStatusBody() {
        return statusBody;
    }

    public JSONArray getAttachments() {
        return attachments;
    }

    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
    }

    /**
     * Keys match the ClientMessage table columns read back in fromCursor. Sent messages carry no
     * expiry time of their own.
     */
    public ContentValues asContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("destination", destination);
        // A null payload is stored as "{}", so fromCursor's JSONObject parse can succeed on
        // read-back.
        cv.put("payload", payload != null ? payload.toString() : "{}");
        cv.put("creationTime", creationTime);
        cv.put("expiryTime", Long.MAX_VALUE);
        cv.put("state", state.getAsInt());
        cv.put("statusBody", statusBody);
        cv.put("isUrgent", urgent ? 1 : 0);
        // A null launchable is saved as "", so on read-back it comes back as "" rather than null.
        cv.put("launchable", launchable != null ? launchable : "");
        cv.put("expectResponse", expectResponse ? 1 : 0);
        cv.put("solution", solution);

        return cv;
    }

    /**
     * The id, creation time and state are the stored ones, not those a new message gets.
     */
    public static ClientMessage fromCursor(Cursor cursor) {
        JSONObject payload = null;
        // If the stored payload is not valid JSON, the message is built with a null payload, which
        // later writes serialise as an empty object.
        try {
            payload = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload")));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't parse the payload of a client message", e);
        }

        ClientMessage message = new Builder()
                .withDestination(cursor.getString(cursor.getColumnIndexOrThrow("destination")))
                .urgent(cursor.getInt(cursor.getColumnIndexOrThrow("isUrgent")) != 0)
                .expectingResponse(cursor.getInt(cursor.getColumnIndexOrThrow("expectResponse")) != 0)
                .withPayload(payload)
                .inSolution(cursor.getString(cursor.getColumnIndexOrThrow("solution")))
                .belongingToLaunchable(cursor.getString(cursor.getColumnIndexOrThrow("launchable")))
                .build();
        // These overwrites must come after build(), because build runs initialize and would
        // otherwise leave a fresh id, time and QUEUED state.
        message.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        message.creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
        message.state = new MessageState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
        message.statusBody = cursor.getString(cursor.getColumnIndexOrThrow("statusBody"));
        return message;
    }

    /**
     * The status of the message as the page reads it; the state by name, the destination's
     * answer (if any) as "body".
     */
    public JsonObject asJson() {
        JsonObject json = new JsonObject();

        json.addProperty(FIELD_ID, id);
        json.addProperty(FIELD_DESTINATION, destination);
        // The state is sent by name through MessageState.format, not as its stored integer.
        json.addProperty(FIELD_STATE, MessageState.format(state.getAsInt()));
        json.addProperty(FIELD_CREATED, creationTime);
        json.addProperty(FIELD_IS_URGENT, urgent);
        json.addProperty(FIELD_EXPECT_RESPONSE, expectResponse);
        if (payload != null) {
            json.add(FIELD_PAYLOAD, JsonParser.parseString(payload.toString()));
        }
        // The status body is embedded as JSON when it parses; when Gson throws JsonSyntaxException
        // it is added as a plain string instead.
        if (statusBody != null) {
            try {
                json.add(FIELD_STATUS_BODY, JsonParser.parseString(statusBody));
            } catch (JsonSyntaxException e) {
                json.addProperty(FIELD_STATUS_BODY, statusBody);
            }
        }

        return json;
    }

    /**
     * The message as it is posted to the comessage link, without its attachments.
     */
    public JsonObject asJsonForSync() {
        JsonObject json = new JsonObject();

        json.addProperty(FIELD_ID, id);
        json.addProperty(FIELD_SOLUTION, solution);
        json.addProperty(FIELD_DESTINATION, destination);
        // A null payload is sent as an empty object, so the payload field is always a JSON value.
        JsonElement jsonPayload = JsonParser.parseString(payload != null ? payload.toString() : "{}");
        json.add(FIELD_PAYLOAD, jsonPayload);
        json.addProperty(FIELD_IS_URGENT, urgent);
        json.addProperty(FIELD_EXPECT_RESPONSE, expectResponse);
        json.addProperty(FIELD_CREATED, creationTime);
        // A null launchable becomes a JSON null here, unlike the "" stored by asContentValues.
        json.addProperty(FIELD_LAUNCHABLE, launchable);

        return json;
    }

    public static class Builder extends Message.GenericMessageBuilder<Builder> {

        String destination;
        boolean urgent;
        boolean expectResponse;
        JSONArray attachments;

        public Builder withDestination(String destination) {
            this.destination = destination;
            return this;
        }

        public Builder urgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        public Builder expectingResponse(boolean expectResponse) {
            this.expectResponse = expectResponse;
            return this;
        }

        public Builder withAttachments(JSONArray attachments) {
            this.attachments = attachments;
            return this;
        }

        public ClientMessage build() {
            return new ClientMessage(this);
        }
    }

}
