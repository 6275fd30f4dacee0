/*
 * Keeps server messages and client messages, with the client messages' attachment rows, in the
 * messages provider, and announces changes through local broadcasts. Server messages are read only
 * while active: queryServerMessages binds the current time twice into ACTIVE_SELECTION, and
 * removeExpired sweeps the messages past expiry. Client messages are queued together with their
 * attachment rows, picked up oldest first by getQueuedClientMessages, and moved between states by
 * updateState. Every broadcast is built in sendEvent from a state value, the message id, a type or
 * destination, and the solution.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.MessageState;
import com.melvovel.aiqcore.protocol.ServerMessage;
import com.melvovel.aiqcore.providers.ProviderContracts;
import com.melvovel.aiqcore.providers.ProviderContracts.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps messages in the message tables through {@link com.melvovel.aiqcore.providers.MessagesProvider}
 * and broadcasts each change of a message as a {@link #MESSAGE_EVENT} with its
 * {@link MessageState}.
 */
public class MessageManagerImpl
	implements MessageManager {

    private static final String TAG = MessageManagerImpl.class.getSimpleName();

    /**
     * Receivers read the MessageState value in "eventType", "messageId", "typeOrDestination" (the
     * type of a server message, the destination of a client message) and "solution".
     */
    public static final String MESSAGE_EVENT = "message-event";
    public static final String EXTRA_EVENT_TYPE = "eventType";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TYPE_OR_DESTINATION = "typeOrDestination";
    public static final String EXTRA_SOLUTION = "solution";

    /**
     * Both placeholders are bound to the current time. A message with activeFrom 1000 and
     * expiryTime 2000 is active for now 1000 through 1999 and inactive at 2000, the same instant
     * at which removeExpired's "expiryTime <= ?" picks it up. This clause is kept last in every
     * selection, because queryServerMessages appends its two time arguments at the end.
     */
    private static final String ACTIVE_SELECTION = "activeFrom <= ? AND expiryTime > ?";

    private int contentAuthorityId;
    private String contentAuthority;
    /**
     * Every URI built in this class uses this authority.
     */
    private String messagesContentAuthority;
    private ContentResolver contentResolver;
    private LocalBroadcastManager localBroadcastManager;
    
    public MessageManagerImpl(final Context context) {
        this.contentResolver = context.getContentResolver();
        // Looks the string resource up by name in the app's own package; getIdentifier returns 0
        // when the resource is absent, and getString then throws.
        this.contentAuthorityId = context.getResources().getIdentifier(
        	"CONTENT_AUTHORITY", "string", context.getPackageName());
        this.contentAuthority = context.getString(this.contentAuthorityId);
        this.messagesContentAuthority = ProviderContracts.Messages
                .getContentAuthority(context.getString(this.contentAuthorityId));
        // Local broadcasts are delivered only inside the app's own process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void insert(ServerMessage serverMessage) {
        ContentValues values = serverMessage.asContentValues();
        // An update keeps whether the user has read the message.
        values.remove("read");
        // notificationSent is left out the same way, so an update keeps both marks as stored.
        values.remove("notificationSent");
        Uri uri = Messages.buildMessageUri(messagesContentAuthority, serverMessage.getSolution(), serverMessage.getId());
        // The update runs first: if a row already exists under this solution and id, the call
        // becomes an UPDATED event. Only when no row changed is the full value set, marks
        // included, inserted and announced as RECEIVED. A null insert URI is logged and no event
        // is sent.
        if (contentResolver.update(uri, values, null, null) > 0) {
            sendEvent(MessageState.UPDATED, serverMessage.getId(), serverMessage.getType(), serverMessage.getSolution());
        } else if (contentResolver.insert(Messages.getContentUri(messagesContentAuthority), serverMessage.asContentValues()) != null) {
            sendEvent(MessageState.RECEIVED, serverMessage.getId(), serverMessage.getType(), serverMessage.getSolution());
        } else {
            Log.w(TAG, "Couldn't store server message " + serverMessage.getId());
        }
    }

    @Override
    public boolean delete(String messageId, String solution) {
        // Removes the row whether or not it is active and sends no event; removeExpired sends
        // EXPIRED itself after calling this.
        return contentResolver.delete(Messages.buildMessageUri(messagesContentAuthority, solution, messageId), null, null) > 0;
    }

    @Override
    public ServerMessage get(String messageId, String solution) {
        // Passes null arguments, so only the two time values fill ACTIVE_SELECTION. A message that
        // is not yet active or already expired reads as null even though its row exists.
        List<ServerMessage> messages = queryServerMessages(Messages.buildMessageUri(messagesContentAuthority, solution, messageId),
                ACTIVE_SELECTION, null);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Override
    public List<ServerMessage> getByType(String type, String solution) {
        // The arguments end up as [type, solution, now, now], in the order of the placeholders.
        return queryServerMessages(Messages.getContentUri(messagesContentAuthority),
                "type = ? AND solution = ? AND " + ACTIVE_SELECTION, new String[]{type, solution});
    }

    @Override
    public boolean markAsRead(String messageId, String solution) {
        // Builds its own time arguments because it does not go through queryServerMessages. An
        // inactive or expired message is not updated and false is returned, and no event is sent
        // either way.
        String now = String.valueOf(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("read", 1);
        return contentResolver.update(Messages.buildMessageUri(messagesContentAuthority, solution, messageId), values,
                ACTIVE_SELECTION, new String[]{now, now}) > 0;
    }

    @Override
    public int removeExpired() {
        String now = String.valueOf(System.currentTimeMillis());
        // Expired rows are read first so that each can be deleted by id and announced with its
        // type; "expiryTime <= now" is the opposite of the active check's "expiryTime > now".
        Cursor c = contentResolver.query(Messages.getContentUri(messagesContentAuthority), null, "expiryTime <= ?",
                new String[]{now}, null);
        List<ServerMessage> expired = new ArrayList<>();
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    expired.add(ServerMessage.fromCursor(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        int removed = 0;
        for (ServerMessage message : expired) {
            // Only deletes that removed a row are counted and announced, so a message removed
            // between the query and this delete is neither counted nor announced.
            if (delete(message.getId(), message.getSolution())) {
                removed++;
                sendEvent(MessageState.EXPIRED, message.getId(), message.getType(), message.getSolution());
            }
        }
        return removed;
    }

    @Override
    public void insert(ClientMessage clientMessage) {
        // When the message row fails to store, no attachment rows and no event are written.
        if (contentResolver.insert(Messages.getClientMessagesUri(messagesContentAuthority), clientMessage.asContentValues()) == null) {
            Log.w(TAG, "Couldn't store client message " + clientMessage.getId());
            return;
        }

        JSONArray attachments = clientMessage.getAttachments();
        // Writes one attachment row per array entry, tied to the message by messageId and
        // solution; optString stores "" for a missing name, contentType or resourceUrl.
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("messageId", clientMessage.getId());
            values.put("name", attachment.optString("name"));
            values.put("contentType", attachment.optString("contentType"));
            values.put("resourceUrl", attachment.optString("resourceUrl"));
            values.put("solution", clientMessage.getSolution());
            contentResolver.insert(Messages.getAttachmentsUri(messagesContentAuthority), values);
        }

        // QUEUED is announced only after the attachment rows are written, with the destination in
        // the type-or-destination extra.
        sendEvent(MessageState.QUEUED, clientMessage.getId(), clientMessage.getDestination(), clientMessage.getSolution());
    }

    @Override
    public ClientMessage getClientMessage(String messageId, String solution) {
        // Returns null when no row has this id and solution; attachments are not loaded here.
        List<ClientMessage> messages = queryClientMessages("id = ? AND solution = ?", new String[]{messageId, solution}, null);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Override
    public List<ClientMessage> getClientMessages(String destination, String solution) {
        // Sorted newest first by creationTime; attachments are not loaded.
        return queryClientMessages("destination = ? AND solution = ?", new String[]{destination, solution}, "creationTime DESC");
    }

    @Override
    public List<ClientMessage> getQueuedClientMessages() {
        // The state is matched as the text of the QUEUED constant, and results come oldest first;
        // attachments are then read with one extra query per message.
        List<ClientMessage> messages = queryClientMessages("state = ?", new String[]{String.valueOf(MessageState.QUEUED)}, "creationTime ASC");
        for (ClientMessage message : messages) {
            message.setAttachments(getAttachments(message.getId(), message.getSolution()));
        }
        return messages;
    }

    @Override
    public boolean updateState(String messageId, String solution, int state, String statusBody) {
        // The stored message is read first, to compare its state and status body and to get the
        // destination for the event.
        ClientMessage message = getClientMessage(messageId, solution);
        if (message == null) {
            Log.w(TAG, "State for an unknown client message [id, solution]: [" + messageId + ", " + solution + "]");
            return false;
        }
        // TextUtils.equals treats two nulls as equal, so repeating a call with the same state and
        // a null body changes nothing and sends no event.
        if (message.getState().getAsInt() == state && TextUtils.equals(message.getStatusBody(), statusBody)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("statusBody", statusBody);
        // Writes both columns for this id and solution. When no row changes, false is returned and
        // no event is sent.
        if (contentResolver.update(Messages.getClientMessagesUri(messagesContentAuthority), values,
                "id = ? AND solution = ?", new String[]{messageId, solution}) <= 0) {
            return false;
        }

        // The event type is the new state itself.
        sendEvent(state, messageId, message.getDestination(), solution);
        return true;
    }

    private List<ServerMessage> queryServerMessages(Uri uri, String selection, String[] selectionArgs) {
        // One timestamp fills both placeholders, so activeFrom and expiryTime are checked against
        // the same instant.
        String now = String.valueOf(System.currentTimeMillis());
        // Leaves room for the caller's arguments plus two time values: {type, solution} becomes
        // [type, solution, now, now], and null becomes [now, now].
        String[] args = new String[(selectionArgs != null ? selectionArgs.length : 0) + 2];
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        }
        args[args.length - 2] = now;
        args[args.length - 1] = now;

        // Every server message query is sorted newest first by creationTime.
        Cursor c = contentResolver.query(uri, null, selection, args, "creationTime DESC");
        try {
            if (c != null && c.moveToFirst()) {
                List<ServerMessage> messages = new ArrayList<>(c.getCount());
                do {
                    messages.add(ServerMessage.fromCursor(c));
                } while (c.moveToNext());
                return messages;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // An immutable empty list is returned when there is no cursor or no row.
        return Collections.emptyList();
    }

    private List<ClientMessage> queryClientMessages(String selection, String[] selectionArgs, String sortOrder) {
        // The sort order may be null, which leaves row order to the provider.
        Cursor c = contentResolver.query(Messages.getClientMessagesUri(messagesContentAuthority), null, selection, selectionArgs, sortOrder);
        try {
            if (c != null && c.moveToFirst()) {
                List<ClientMessage> messages = new ArrayList<>(c.getCount());
                do {
                    messages.add(ClientMessage.fromCursor(c));
                } while (c.moveToNext());
                return messages;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Collections.emptyList();
    }

    private JSONArray getAttachments(String messageId, String solution) {
        JSONArray attachments = new JSONArray();
        Cursor c = contentResolver.query(Messages.getAttachmentsUri(messagesContentAuthority), null,
                "messageId = ? AND solution = ?", new String[]{messageId, solution}, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    JSONObject attachment = new JSONObject();
                    attachment.put("name", c.getString(c.getColumnIndexOrThrow("name")));
                    attachment.put("contentType", c.getString(c.getColumnIndexOrThrow("contentType")));
                    attachment.put("resourceUrl", c.getString(c.getColumnIndexOrThrow("resourceUrl")));
                    attachments.put(attachment);
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't read the attachments of message " + messageId, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return attachments;
    }

    /**
     * The annotation limits state to MessageState values; updateState passes its int argument
     * straight through.
     */
    private void sendEvent(@MessageState.State int state, String messageId, String typeOrDestination, String solution) {
        Intent intent = new Intent(MESSAGE_EVENT);
        intent.putExtra(EXTRA_EVENT_TYPE, state);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_TYPE_OR_DESTINATION, typeOrDestination);
        intent.putExtra(EXTRA_SOLUTION, solution);
        localBroadcastManager.sendBroadcast(intent);
    }
}
