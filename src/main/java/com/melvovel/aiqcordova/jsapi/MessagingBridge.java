/*
 * Gives a web page, under the JavaScript namespace "Messaging", access to the messages of one
 * solution: it reads server messages with their document content and attachments, sends client
 * messages and reports their statuses, and lets the page bind callbacks to message events. Each
 * query runs through beginAsync inside a BridgeRunnable, which ends by setting either a response
 * or a failure before returning true or false. Event callbacks are stored in
 * MessagingCallbackRepository, keyed by callback name. MessageEventReceiver is registered on the
 * local broadcast manager in the constructor and unregistered in destroy; it turns each
 * broadcast's integer event type into one of the shared MessageState instances, picks the matching
 * callbacks and invokes them. The callback map is touched both by the page's interface calls and
 * by the receiver, which is why it is a ConcurrentHashMap.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManager;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.MessageManager;
import com.melvovel.aiqcore.managers.MessageManagerImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.ClientMessage;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.Message;
import com.melvovel.aiqcore.protocol.MessageState;
import com.melvovel.aiqcore.protocol.ServerMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lookup, insert and event below is scoped to the inherited solution, so one bridge never
 * reads or reports the messages of another solution.
 */
public class MessagingBridge extends Bridge {
    private static final String TAG = "MessagingBridge";
    public static final String JS_NAMESPACE = "Messaging";
    /**
     * Shared failure text, used by both sendMessage and getMessageStatuses when no destination is
     * given.
     */
    public static final String DESTINATION_NOT_SPECIFIED = "Destination not specified";

    private final MessageManager messageManager;
    /**
     * Owned by this bridge alone: it is written by bind, unbind and clean, which the page calls
     * through the JavaScript interface, and it is read when a broadcast arrives.
     */
    private final MessagingCallbackRepository callbackRepository = new MessagingCallbackRepository();
    private final DocumentManager documentManager;
    private final AttachmentManagerImpl attachmentManager;
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Kept in a field so that destroy can unregister the very instance the constructor registered.
     */
    private final MessageEventReceiver messageEventReceiver = new MessageEventReceiver();

    /**
     * One MessageState per value, indexed by it, so the callback repository's identity comparisons
     * hold; EVENT_NAMES gives the page's name of each, in the same order.
     */
    private static final MessageState[] EVENTS = new MessageState[MessageState.FAILED + 1];
    /**
     * Entry i must name the event whose MessageState value is i, because getEvent returns
     * EVENTS[i] for the name at index i and the receiver indexes EVENTS directly by the
     * broadcast's integer.
     */
    private static final String[] EVENT_NAMES = {
            WellKnownKeys.EVENT_TYPE_MESSAGE_UPDATED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_RECEIVED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_EXPIRED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_QUEUED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_ACCEPTED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_REJECTED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_DELIVERED,
            WellKnownKeys.EVENT_TYPE_MESSAGE_FAILED};

    static {
        // Each slot is filled once, here, and these instances are the only ones ever stored in
        // callbacks, which is what makes the == comparisons in the repository valid.
        for (int i = 0; i < EVENTS.length; i++) {
            EVENTS[i] = new MessageState(i);
        }
    }

    /**
     * The receiver is registered before the constructor returns, so events can reach bound
     * callbacks from then until destroy.
     */
    public MessagingBridge(final WebViewController webViewController, final String solutionName, MessageManager messageManager, DocumentManager documentManager) {
		super(webViewController, solutionName);
		this.messageManager = messageManager;
		this.documentManager = documentManager;
		// Attachments are read through the controller's context, which the superclass constructor
		// has already set up.
		this.attachmentManager = new AttachmentManagerImpl(controller.getContext());
		this.localBroadcastManager = LocalBroadcastManager.getInstance(controller.getContext());
		// Only the action is filtered here; the solution and the range of the event type are
		// checked in onReceive.
		localBroadcastManager.registerReceiver(messageEventReceiver, new IntentFilter(MessageManagerImpl.MESSAGE_EVENT));
	}

    @Override
    public void destroy() {
    	// Unregistering matters: otherwise the broadcast manager would keep holding this receiver,
    	// and with it the bridge, and would keep invoking callbacks on a page that is gone.
    	super.destroy();
    	localBroadcastManager.unregisterReceiver(messageEventReceiver);
    }

    /**
     * @return the MessageState of a page event name such as "message-received", or null.
     */
    private static MessageState getEvent(String eventName) {
        // The search is a linear, case-sensitive exact match; a name matching none of the entries
        // gives null, which every caller treats as an unknown event.
        for (int i = 0; i < EVENT_NAMES.length; i++) {
            if (EVENT_NAMES[i].equals(eventName)) {
                return EVENTS[i];
            }
        }
        return null;
    }

    /**
     * A server message as the page reads it: its document's content (type, created, activeFrom,
     * expiryTime, urgent, relevant, payload) with its id and whether it has been read.
     */
    private JsonObject createMessageResult(ServerMessage message) {
        // The document and the message share the same id, and the document's content holds the
        // fields the page sees.
        Document document = documentManager.get(message.getId(), solution);
        // The content is copied deeply, so adding the id and read flag here, or removing the
        // payload later in getMessages, leaves the stored document untouched; a message with no
        // document yields only its id and read flag.
        JsonObject result = document != null ? document.getContent().deepCopy() : new JsonObject();
        // These two keys are added after the copy, so they overwrite any keys of the same name in
        // the content.
        result.addProperty(Message.FIELD_ID, message.getId());
        result.addProperty(ServerMessage.FIELD_IS_READ, message.isRead());
        return result;
    }

    /**
     * An empty or null string, or the literal text "null", means no filter. Otherwise the text
     * must be a JSON object: org.json throws JSONException for anything else, and the validated
     * text is then parsed again with Gson for DocumentManagerImpl.match.
     */
    private static JsonElement parseFilter(String jsonFilter) throws JSONException {
        if (!TextUtils.isEmpty(jsonFilter) && !jsonFilter.equals("null")) {
            return JsonParser.parseString(new JSONObject(jsonFilter).toString());
        }
        return null;
    }

    @JavascriptInterface
    public void getMessage(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "getMessage called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + error + "]");

        // The success, failure and error callback names travel with the runnable; every path in
        // tryExecute sets a response or a failure before it returns.
        beginAsync(new BridgeRunnable("getMessage", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // A null or empty id is rejected before the manager is asked.
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                ServerMessage message = messageManager.get(id, solution);
                if (message == null) {
                    setFailureResponse(WellKnownStrings.MESSAGE_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }

                // The response is a single JSON object: the merged document content with its id
                // and read flag.
                setResponse(createMessageResult(message).toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void getMessages(final String type, final boolean withPayload, final String jsonFilter, final String success, final String failure, final String error) {
        Log.d(TAG, "getMessages called [type, withPayload, filter, success, failure, error]: [" + type + ", " + withPayload + ", " + jsonFilter + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getMessages", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Types starting with an underscore are refused, so the page cannot list messages
                // of those types.
                if (TextUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }
                else if (type.startsWith("_")) {
                    setFailureResponse("Restricted type", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                try {
                    // A JSONException from a malformed filter is not caught here and leaves
                    // tryExecute. A PatternSyntaxException raised while matching, such as one from
                    // a bad regular expression in the filter, becomes a failure that names the
                    // pattern.
                    JsonElement filter = parseFilter(jsonFilter);
                    JsonArray messages = new JsonArray();
                    // The filter sees the whole message, payload included, even when the payload
                    // is left out of the answer.
                    for (ServerMessage message : messageManager.getByType(type, solution)) {
                        JsonObject result = createMessageResult(message);
                        if (filter == null || DocumentManagerImpl.match(result, filter, null)) {
                            // The payload is removed only after matching, so a filter on payload
                            // fields still works when withPayload is false.
                            if (!withPayload) {
                                result.remove(Message.FIELD_PAYLOAD);
                            }
                            messages.add(result);
                        }
                    }
                    setResponse(messages.toString());
                } catch (PatternSyntaxException e) {
                    setFailureResponse("Invalid filter: " + e.getPattern(), new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                return true;
            }
        });
    }

    @JavascriptInterface
    public void getAttachments(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "getAttachments called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("messaging.getAttachments", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                // The message must exist first; an unknown id gives a not-found failure rather
                // than an empty list.
                if (messageManager.get(id, solution) == null) {
                    setFailureResponse(WellKnownStrings.MESSAGE_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }

                // The attachments of a server message are those of its document, downloaded by
                // the sync.
                JsonArray attachments = new JsonArray();
                for (Attachment attachment : attachmentManager.get().fromSolution(solution).belongingToDocument(id).fetch()) {
                    attachments.add(Bridge.createAttachmentResult(attachment, false));
                }
                setResponse(attachments.toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void getAttachment(final String id, final String attachmentName, final String success, final String failure, final String error) {
        Log.d(TAG, "getAttachment called [id, attachmentName, success, failure, error]: [" + id + ", " + attachmentName + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("messaging.getAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }
                else if (TextUtils.isEmpty(attachmentName)) {
                    setFailureResponse("Name not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                if (messageManager.get(id, solution) == null) {
                    setFailureResponse(WellKnownStrings.MESSAGE_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }

                // Narrowed by name, the query yields a single attachment, or null when the message
                // has no attachment with that name.
                Attachment attachment = attachmentManager.get().fromSolution(solution).belongingToDocument(id).withName(attachmentName).fetch();
                if (attachment == null) {
                    setFailureResponse(WellKnownStrings.ATTACHMENT_NOT_FOUND, new AiqError(AiqError.NameNotFoundError));
                    return false;
                }

                setResponse(Bridge.createAttachmentResult(attachment, false).toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void deleteMessage(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "deleteMessage called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + error + "]");
        beginAsync(new BridgeRunnable("deleteMessage", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // The id is not checked for emptiness here; the manager's false result alone
                // produces the not-found failure.
                if (messageManager.delete(id, solution)) {
                    // An empty string is the success response for operations that return no data.
                    setResponse("");

                    return true;
                }
                else {
                    setFailureResponse("Message not found", new AiqError(AiqError.IdNotFoundError));
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void markMessageAsRead(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "markMessageAsRead called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("markMessageAsRead", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // As with deleteMessage, a false result from the manager is reported as not found.
                if (messageManager.markAsRead(id, solution)) {
                    setResponse("");
                    return true;
                }

                setFailureResponse(WellKnownStrings.MESSAGE_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                return false;
            }
        });
    }

    /**
     * The older binding form: the type argument becomes the callback's type or destination, and no
     * message id is stored.
     */
    @Deprecated
    @JavascriptInterface
    public void bindEvent(final String event, final String type, final String callback) {
        Log.d(TAG, "bindEvent called [event, callback]: [" + event + ", " + callback + "]");

        // Binding has no failure callback, so every rejection is only logged and the page receives
        // no answer.
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(callback)) {
            Log.w(TAG, "bindEvent failed (event or callback is empty)");
        }
        else if (getEvent(event) == null) {
            Log.w(TAG, "bindEvent failed (unknown event " + event + ")");
        }
        else {
            // Binding a callback name that is already present replaces its earlier registration,
            // because the repository stores callbacks in a map keyed by that name.
            callbackRepository.registerCallback(getEvent(event), type, callback, null);
            Log.i(TAG, "bindEvent succeeded");
        }
    }

    @JavascriptInterface
    public void bind(final String event,final String settings, final String type, final String destination, final String callback) {
        Log.d(TAG, "bind called [event, type, destination, id, callback]: [" + event + ", " + settings + ", " + type + ", " + destination +  ", " + callback + "]");

        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(callback)) {
            Log.w(TAG, "bind failed (event or callback is empty)");
        }
        else if (TextUtils.isEmpty(settings) && TextUtils.isEmpty(type) && TextUtils.isEmpty(destination)) {
            Log.w(TAG, "bind failed (missing necessary parameters" );
        }
        else if (getEvent(event) == null) {
            Log.w(TAG, "bind failed (unknown event " + event + ")");
        }
        else {
            // The settings may name the type, the destination or the id ("_id") of the messages
            // the callback is for; type and destination given as arguments count when they don't.
            String typeOrDestination = !TextUtils.isEmpty(type) ? type : destination;
            String id = null;
            if (!TextUtils.isEmpty(settings)) {
                try {
                    JSONObject jsonSettings = new JSONObject(settings);
                    // Inside the settings, "type" beats "destination", which beats the argument
                    // value. For example, settings {"destination":"d"} with type argument "t" give
                    // "d", because the missing "type" key falls back to the inner optString.
                    typeOrDestination = jsonSettings.optString(MessagingCallbackRepository.FIELD_TYPE,
                            jsonSettings.optString(MessagingCallbackRepository.FIELD_DESTINATION, typeOrDestination));
                    // An absent "_id" gives null here, which registerCallback turns into "".
                    id = jsonSettings.optString(Message.FIELD_ID, null);
                } catch (JSONException jsonEx) {
                    // Settings that are not a JSON object abort the call, and nothing is
                    // registered.
                    Log.w(TAG, "bind failed (settings are not a JSON object)", jsonEx);
                    return;
                }
            }
            callbackRepository.registerCallback(getEvent(event), typeOrDestination, callback, id);
            Log.i(TAG, "bind succeeded.");
        }
    }

    @Deprecated
    @JavascriptInterface
    public void unbind(final String callbacks) {
        Log.d(TAG, "unbind called [callbacks]: [" + callbacks + "]");

        try {
            // Expects a JSON array of callback names, such as ["cb1","cb2"]; text that is not an
            // array throws and is only logged.
            if (callbackRepository.removeCallback(new JSONArray(callbacks))) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (callbacks not registered)");
            }
        } catch (JSONException jsonEx) {
            Log.w(TAG, "unbind failed", jsonEx);
        }
    }

    @JavascriptInterface
    public void unbind(final String event,  final String settings) {
        Log.d(TAG, "unbind called [event, jsonObject]: [" + event + ", " + settings + "]");
        try {
            // The settings must parse as a JSON object, but removal goes by event alone:
            // removeCallbackByEventAndSettings drops every callback bound to that event.
            JSONObject jsonObject = new JSONObject(settings);
            MessageState eventType = getEvent(event);
            if (eventType != null && callbackRepository.removeCallbackByEventAndSettings(eventType, jsonObject)) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (no callbacks registered for " + event + ")");
            }
        } catch (JSONException jsonex) {
            Log.e(TAG, "Unbind failed: could not parse settings", jsonex);
        }
    }

    @JavascriptInterface
    public void sendMessage(final String descriptor, final String attachments, final String success, final String failure, final String error) {
        Log.d(TAG, "sendMessage called [success, failure, error]: [" + success + ", " + failure + ", " + error + "]");
        beginAsync(new BridgeRunnable("sendMessage", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                JSONArray jsonAttachments;
                JSONObject jsonObjDescriptor;
                try {
                    // Attachments must be JSON array text, with "[]" meaning none, and the
                    // descriptor must be a JSON object. Either parse failure is reported as
                    // missing.
                    jsonAttachments = new JSONArray(attachments);
                } catch (JSONException jsonEx) {
                    setFailureResponse("Attachments not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }
                try {
                    jsonObjDescriptor = new JSONObject(descriptor);
                } catch (JSONException jsonEx) {
                    setFailureResponse("Descriptor not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                // The name check runs before anything else is changed or inserted.
                if (!checkAttachmentNamesAreUnique(jsonAttachments)) {
                    setFailureResponse("Duplicate attachment name", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                // optString returns "" when the key is absent, so a missing destination and an
                // empty one fail the same way.
                if (TextUtils.isEmpty(jsonObjDescriptor.optString(Message.FIELD_DESTINATION))) {
                    setFailureResponse(DESTINATION_NOT_SPECIFIED, new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                // The solution is written into the descriptor and then read back by the builder's
                // inSolution.
                jsonObjDescriptor.put("_solution", solution);

                // Each attachment's resource is kept as the URL it resolves to, read when the
                // message is sent.
                for (int i = 0; i < jsonAttachments.length(); i++) {
                    // Each element must be a JSON object; anything else throws JSONException out
                    // of tryExecute.
                    JSONObject attachment = jsonAttachments.getJSONObject(i);
                    // The element is updated in place, so the jsonAttachments array handed to the
                    // builder carries the sanitized URLs.
                    attachment.put(WellKnownKeys.RESOURCE_URL, sanitizeResourceURL(attachment.optString(WellKnownKeys.RESOURCE_URL)).toString());
                }

                // A payload that is absent, or is not an object, is sent as an empty object.
                JSONObject payload = jsonObjDescriptor.optJSONObject(Message.FIELD_PAYLOAD);
                ClientMessage message = new ClientMessage.Builder()
                        .withDestination(jsonObjDescriptor.getString(Message.FIELD_DESTINATION))
                        .withPayload(payload != null ? payload : new JSONObject())
                        .urgent(jsonObjDescriptor.optBoolean(Message.FIELD_IS_URGENT))
                        .expectingResponse(jsonObjDescriptor.optBoolean(Message.FIELD_EXPECT_RESPONSE))
                        .withAttachments(jsonAttachments)
                        .inSolution(jsonObjDescriptor.getString("_solution"))
                        .belongingToLaunchable(WebViewController.getCurrentApplicationId())
                        .build();
                // The message is inserted into the message manager, and the page gets back its
                // JSON form.
                messageManager.insert(message);

                setResponse(message.asJson().toString());
                return true;
            }

            // Attachments without a name count as having the name "", so two nameless attachments
            // are treated as duplicates. The list is searched each time, so names ["a","b","a"]
            // fail at the third element.
            private boolean checkAttachmentNamesAreUnique(final JSONArray attachments) throws JSONException {
                List<String> attachmentNames = new ArrayList<String>(attachments.length());

                for (int i = 0; i < attachments.length(); i++) {
                    String name = attachments.getJSONObject(i).optString(WellKnownKeys.ATTACHMENT_NAME);
                    if (attachmentNames.contains(name)) {
                        return false;
                    }
                    attachmentNames.add(name);
                }

                return true;
            }
        });
    }

    @JavascriptInterface
    public void getMessageStatus(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "getMessageStatus called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + error + "]");
        beginAsync(new BridgeRunnable("getMessageStatus", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
            	if (TextUtils.isEmpty(id)) {
            		setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
            		return false;
            	}

            	// Client messages, the ones the page has sent, are looked up separately from the
            	// server messages that get returns.
            	ClientMessage message = messageManager.getClientMessage(id, solution);
            	if (message == null) {
            		setFailureResponse(WellKnownStrings.MESSAGE_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
            		return false;
            	}

            	// The status response is the client message's own JSON form.
            	setResponse(message.asJson().toString());
            	return true;
            }
        });
    }

    @JavascriptInterface
    public void getMessageStatuses(final String destination, final String jsonFilter, final String success, final String failure, final String error) {
        Log.d(TAG, "getMessageStatuses called [destination, success, failure, error]: [" + destination + ", " + success + ", " + failure + ", " + error + "]");
        beginAsync(new BridgeRunnable("getMessageStatuses", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(destination)) {
                    setFailureResponse(DESTINATION_NOT_SPECIFIED, new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                try {
                    JsonElement filter = parseFilter(jsonFilter);
                    JsonArray statuses = new JsonArray();
                    // The filter is matched against each client message's JSON status, and the
                    // same PatternSyntaxException handling as in getMessages applies.
                    for (ClientMessage message : messageManager.getClientMessages(destination, solution)) {
                        JsonObject status = message.asJson();
                        if (filter == null || DocumentManagerImpl.match(status, filter, null)) {
                            statuses.add(status);
                        }
                    }
                    setResponse(statuses.toString());
                } catch (PatternSyntaxException e) {
                    setFailureResponse("Invalid filter: " + e.getPattern(), new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                return true;
            }
        });
    }

    @JavascriptInterface
    public void clean(final String callback) {
        Log.d(TAG, "clean called [callback]: [" + callback + "]");

        // The one callback name serves as the success, failure and error callback alike.
        beginAsync(new BridgeRunnable("clean", callback, callback, callback) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Drops every message event callback the page bound.
                callbackRepository.callbacks.clear();
                // An empty response tells the page that the callbacks are gone.
                setResponse("");
                return true;
            }
        });
    }

    /**
     * Hands the message events of this bridge's solution to the callbacks bound for them.
     */
    private final class MessageEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which the range check below rejects.
            int eventType = intent.getIntExtra(MessageManagerImpl.EXTRA_EVENT_TYPE, -1);
            // Broadcasts for other solutions, and event types with no slot in EVENTS, are ignored.
            if (!solution.equals(intent.getStringExtra(MessageManagerImpl.EXTRA_SOLUTION))
                    || eventType < 0 || eventType >= EVENTS.length) {
                return;
            }
            // Indexing EVENTS hands over the shared instance that the stored callbacks were
            // registered with, so the identity comparison in the repository can succeed.
            invokeEventCallbacks(EVENTS[eventType], intent.getStringExtra(MessageManagerImpl.EXTRA_TYPE_OR_DESTINATION),
                    intent.getStringExtra(MessageManagerImpl.EXTRA_MESSAGE_ID));
        }
    }

    private void invokeEventCallbacks(MessageState eventType, String typeOrDestination, String messageId) {
        // If the broadcast names no type or destination, every callback for the event is picked,
        // whatever it was bound to.
        List<String> callbacks = callbackRepository.getCallbacksForMessageAndEventTypeOrDestinationOrId(eventType, typeOrDestination, messageId);

        Log.d(TAG, "Invoking message event callbacks [eventType, callbacks-size, messageId]: [" + eventType + ", " + callbacks.size() + ", " + messageId + "]");

        // The callbacks receive a JSON array holding the one message id, such as ["m1"], or null
        // when the broadcast carries no id.
        String callbackArguments = null;
        if (!TextUtils.isEmpty(messageId)) {
            JSONArray messageIds = new JSONArray();

            messageIds.put(messageId);
            callbackArguments = messageIds.toString();
        }

        for (String callbackId : callbacks) {
            invokeCallback(callbackId, callbackArguments, false, true);
        }
    }

    private class MessagingCallbackRepository {
        /**
         * Keyed by callback name, so each name has at most one registration. The concurrent map
         * allows the receiver and the page's calls to iterate and modify it at the same time.
         */
        private final Map<String, Callback> callbacks = new ConcurrentHashMap<String, Callback>();
        public static final String FIELD_TYPE = "type";
        public static final String FIELD_DESTINATION = "destination";

        /**
         * Null type, destination and id are stored as "", so the equals comparisons in the lookups
         * never meet null.
         */
        public void registerCallback(MessageState eventType, String typeOrDestination, String callbackId, String id) {
            typeOrDestination = typeOrDestination == null ? "" : typeOrDestination;
            id = id == null ? "" : id;

            Callback callback = new Callback(callbackId, typeOrDestination, id, eventType);

            callbacks.put(callbackId, callback);
        }

        /**
         * A callback is picked when its event is the same instance and either its stored type or
         * destination equals the given one, or its stored id equals the message id. For example, a
         * callback bound with id "m1" and no type fires for an event on message "m1" of any type.
         */
        public List<String> getCallbacksForMessageAndEventTypeOrDestinationOrId(MessageState eventType, String typeOrDestination, String id) {
            if (TextUtils.isEmpty(typeOrDestination)) {
                return getCallbacksForEventType(eventType);
            }

            List<String> callbackIds = new ArrayList<String>();
            Set<Entry<String, Callback>> entries = callbacks.entrySet();

            for (Entry<String, Callback> entry : entries) {
                Callback callback = entry.getValue();

                // The == comparison works because every MessageState given here or stored in a
                // callback comes from EVENTS.
                if (!(callback.eventType == eventType && (callback.messageTypeOrDestination.equals(typeOrDestination) || callback.messageId.equals(id))))
                    continue;

                callbackIds.add(callback.callbackId);
            }

            return callbackIds;
        }

        @Deprecated
        public boolean removeCallback(JSONArray callbackIds) throws JSONException {
            // An empty array removes nothing and reports false.
            if (callbackIds.length() == 0)
                return false;

            boolean callbacksRemoved = false;
            for (int i = 0; i < callbackIds.length(); i++) {
                // Names that are not registered are skipped; the result is true if at least one
                // name was removed.
                Callback removedCallback = callbacks.remove(callbackIds.getString(i));
                if (removedCallback != null)
                    callbacksRemoved = true;
            }

            return callbacksRemoved;
        }

        /**
         * The settings are accepted but not consulted, so every callback bound to the event is
         * removed.
         */
        public boolean removeCallbackByEventAndSettings(MessageState eventType, final JSONObject unbindSettings) throws JSONException {
            return removeCallbackByEvent(eventType);
        }

        private boolean removeCallbackByEventAndCallbackId(MessageState eventType, JSONArray callbackIds) throws JSONException {
            List<Callback> removedCallbacks = new ArrayList<Callback>(callbackIds.length());

            for (int i = 0; i < callbackIds.length(); i++) {
                Callback callback = callbacks.get(callbackIds.getString(i));
                if (!callback.eventType.equals(eventType))
                    continue;

                removedCallbacks.add(callbacks.remove(callbackIds.getString(i)));
            }

            if (removedCallbacks.size() > 0)
                return true;

            return false;
        }

        private boolean removeCallbackByEventAndIdOrTypeOrDestination(MessageState eventType, String typeOrDestination) {
            Iterator<Entry<String, Callback>> iterator = callbacks.entrySet().iterator();
            int removedCount = 0;

            while (iterator.hasNext()) {
                if (callbackMatches(iterator.next().getValue(), eventType, typeOrDestination)) {
                    iterator.remove();

                    removedCount++;
                }
            }

            if (removedCount > 0)
                return true;

            return false;
        }

        private boolean removeCallbackByEventAndIdOrTypeOrDestinationAndCallbackId(MessageState eventType, String typeOrDestination, JSONArray callbackIds) throws JSONException {
            List<Callback> removedCallbacks = new ArrayList<Callback>(callbackIds.length());

            for (int i = 0; i < callbackIds.length(); i++) {
                if (!callbackMatches(callbacks.get(callbackIds.getString(i)), eventType, typeOrDestination))
                    continue;

                removedCallbacks.add(callbacks.remove(callbackIds.getString(i)));
            }

            if (removedCallbacks.size() > 0)
                return true;

            return false;
        }

        /**
         * Removing through the entry-set iterator is supported by ConcurrentHashMap and does not
         * disturb a lookup that is iterating at the same time.
         */
        private boolean removeCallbackByEvent(MessageState eventType) {
            Iterator<Entry<String, Callback>> iterator = callbacks.entrySet().iterator();
            int removedCount = 0;

            while (iterator.hasNext()) {
                // The comparison is by identity, as in the lookups.
                if (iterator.next().getValue().eventType == (eventType)) {

                    iterator.remove();

                    removedCount++;
                }
            }

            if (removedCount > 0)
                return true;

            return false;
        }

        /**
         * Used when a broadcast names no type or destination: it collects every callback bound to
         * the event.
         */
        private List<String> getCallbacksForEventType(MessageState eventType) {
            List<String> callbackIds = new ArrayList<String>();
            Set<Entry<String, Callback>> entries = callbacks.entrySet();

            for (Entry<String, Callback> entry : entries) {
                Callback callback = entry.getValue();

                if (callback.eventType != eventType)
                    continue;

                callbackIds.add(callback.callbackId);
            }

            return callbackIds;
        }

        private boolean callbackMatches(Callback callback, MessageState eventType, String typeOrDestination) {
            return callback.eventType == eventType && !TextUtils.isEmpty(typeOrDestination) && (callback.messageId.equals(typeOrDestination) || callback.messageTypeOrDestination.equals(typeOrDestination));
        }

        /**
         * One page callback registration. After registerCallback, messageTypeOrDestination and
         * messageId are never null, with "" meaning that no value was given.
         */
        private class Callback {
            public Callback(String callbackId, String messageTypeOrDestination, String messageId, MessageState eventType) {
                this.callbackId = callbackId;
                this.messageTypeOrDestination = messageTypeOrDestination;
                this.messageId = messageId;
                this.eventType = eventType;
            }

            public String callbackId;
            public String messageTypeOrDestination;
            public String messageId;
            public MessageState eventType;
        }
    }
}
