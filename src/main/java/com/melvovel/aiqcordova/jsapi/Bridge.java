/*
 * Base for objects that run commands from the web page on a thread pool and report results back by
 * loading javascript: URLs into functions under aiq._internal through the WebViewController.
 * Subclasses queue a BridgeRunnable or SimpleRunnable with beginAsync. Its tryExecute does the
 * work and stores a response or error, and run then picks the callback to fire. Plain strings are
 * escaped and JSON payloads are Base64-encoded before they are spliced into script text. Runnables
 * that finish after destroy skip their normal success, failure and exception reporting.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.DownloadStatus;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Bridge {

	private static final String TAG = "Bridge";

	/**
	 * Message texts that subclasses can put into failure responses.
	 */
	protected interface WellKnownStrings {
		String TYPE_NOT_SPECIFIED = "Type not specified";
		String IDENTIFIER_NOT_SPECIFIED = "Identifier not specified";
		String FIELDS_NOT_SPECIFIED = "Fields not specified";
		String DESCRIPTOR_NOT_SPECIFIED = "Descriptor not specified";
		String RESOURCE_NOT_SPECIFIED = "Resource not specified";
		String CONTENT_TYPE_NOT_SPECIFIED = "Content type not specified";
		String NAME_NOT_SPECIFIED = "Name not specified";
		String INVALID_FILTER = "Invalid filter: ";
		String DUPLICATE_DOCUMENT_IDENTIFIER = "Duplicate document identifier";
		String DOCUMENT_NOT_FOUND = "Document not found";
		String ATTACHMENT_NOT_FOUND = "Attachment not found";
		String MESSAGE_NOT_FOUND = "Message not found";
		String RESOURCE_NOT_FOUND = "Resource not found";
		String DUPLICATE_ATTACHMENT_NAME = "Duplicate attachment name";
	}

	/**
	 * JSON property names for attachment results and error objects, plus event type strings.
	 */
	protected interface WellKnownKeys {
		String RESOURCE_URL = "resourceUrl";
		String ATTACHMENT_NAME = "name";
		String EXCEPTION_MESSAGE = "message";
		String ATTACHMENT_STATE = "state";
		String ATTACHMENT_STATUS = "status";
		String RESOURCE_CONTENT_TYPE = "contentType";
		String ATTACHMENT_REJECTION_REASON = "reason";
		/**
		 * Emitted by createAttachmentResult only when the caller asks for the legacy resource id,
		 * with the same value as resourceUrl.
		 */
		@Deprecated
		String ATTACHMENT_RESOURCE_ID = "resourceId";
		String EVENT_TYPE_DOCUMENT_CREATED = "document-created";
		String EVENT_TYPE_DOCUMENT_UPDATED = "document-updated";
		String EVENT_TYPE_DOCUMENT_DELETED = "document-deleted";
		String EVENT_TYPE_DOCUMENT_SYNCHRONIZED = "document-synchronized";
		String EVENT_TYPE_DOCUMENT_REJECTED = "document-rejected";
		String EVENT_TYPE_ATTACHMENT_AVAILABLE = "attachment-available";
		String EVENT_TYPE_ATTACHMENT_UNAVAILABLE = "attachment-unavailable";
		String EVENT_TYPE_ATTACHMENT_FAILED = "attachment-failed";
		String EVENT_TYPE_ATTACHMENT_SYNCHRONIZED = "attachment-synchronized";
		String EVENT_TYPE_ATTACHMENT_REJECTED = "attachment-rejected";
		String EVENT_TYPE_MESSAGE_QUEUED = "message-queued";
		String EVENT_TYPE_MESSAGE_ACCEPTED = "message-accepted";
		String EVENT_TYPE_MESSAGE_DELIVERED = "message-delivered";
		String EVENT_TYPE_MESSAGE_RECEIVED = "message-received";
		String EVENT_TYPE_MESSAGE_EXPIRED = "message-expired";
		String EVENT_TYPE_MESSAGE_REJECTED = "message-rejected";
		String EVENT_TYPE_MESSAGE_FAILED = "message-failed";
		String EVENT_TYPE_MESSAGE_UPDATED = "message-updated";
		String EVENT_TYPE_SYNCHRONIZATION_COMPLETE = "synchronization-complete";
		String EVENT_TYPE_CONNECTION_STATUS_CHANGED = "connection-status-changed";
	}

	protected final WebViewController controller;

	protected final String solution;

	protected final ExecutorService executorService;

	/**
	 * Written by destroy on the caller's thread and read by pool threads in the runnables, so it
	 * is volatile to make the change visible without locking.
	 */
	private volatile boolean isDestroyed;

	protected Bridge(WebViewController controller, String solutionIdentifier) {
		// Pool sizes follow the processor count: 4 processors give 4 core threads and up to 8 in
		// total. Threads above the core count end after 30 idle seconds. The queue is unbounded,
		// so submitted tasks wait in it rather than being refused.
		int numProcessors = Runtime.getRuntime().availableProcessors();
		this.controller = controller;
		this.solution = solutionIdentifier;
		this.executorService = new ThreadPoolExecutor(numProcessors, numProcessors * 2, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>());
	}

	/**
	 * Only sets the flag and leaves the executor running, so queued and running tasks still
	 * execute. Runnables check the flag after tryExecute and then skip their callbacks.
	 */
	public void destroy() {
		isDestroyed = true;
	}

	protected WebViewController getController() {
		return controller;
	}

	protected ContentResolver getResolver() {
		return controller.getContext().getContentResolver();
	}

	/**
	 * Runs the task on a pool thread, not the caller's thread. Once more than one thread is
	 * active, tasks may finish in any order.
	 */
	protected void beginAsync(Runnable runnable) {
		executorService.execute(runnable);
	}

	/**
	 * Success shortcut with persistence on and parameter conversion off. The four-argument
	 * overload ignores an empty or 0 id.
	 */
	protected void invokeCallback(String pluginId, String response) {
		invokeCallback(pluginId, response, true, false);
	}

	protected void invokeCallback(String pluginId, String response, String statusString) {
		invokeCallback(pluginId, response, statusString, true, false);
	}

	/**
	 * Calls fireCallbackWithString with each string escaped and the two flags written as the
	 * literals true or false. The response goes as escaped text rather than Base64.
	 */
	protected void invokeCallback(String pluginId, String response, String statusString, boolean shouldPersist,
								  boolean convertParameters) {
		controller.invokeLoadUrl("javascript:aiq._internal.fireCallbackWithString('" + escapeJavascriptString(pluginId) + "', '" + escapeJavascriptString(response) +
				"', '" + escapeJavascriptString(statusString) + "', " + shouldPersist + ", " + convertParameters + ");");
	}

	/**
	 * Replaces backslash, both quote marks, percent, angle brackets, control characters below 0x20
	 * and the two Unicode line and paragraph separators with a backslash-u escape of four hex
	 * digits, keeping the value inside its quoted literal. For example, the quote in a'b becomes
	 * backslash, u, 0, 0, 2, 7. A null value becomes the text null through String.valueOf.
	 */
	private static String escapeJavascriptString(String value) {
		final String text = String.valueOf(value);
		final StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				builder.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * An empty or 0 id is treated as no callback and nothing is sent. The payload goes as URL-safe
	 * Base64 without line breaks, whose letters, digits, dash, underscore and equals sign need no
	 * escaping inside the quotes. A null payload becomes an empty string.
	 */
	protected void invokeCallback(String pluginId, String payload, boolean shouldPersist, boolean convertParameters) {
		if (TextUtils.isEmpty(pluginId) || pluginId.equals("0")) return;
		final String jsonData = (payload != null) ? Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) : "";
		controller.invokeLoadUrl("javascript:aiq._internal.fireCallback('" + escapeJavascriptString(pluginId) + "', '" + jsonData + "', " + shouldPersist + ", " + convertParameters + ");");
	}

	protected void invokeCallback(String pluginId, String payload, AiqError error, JSONObject connectionFailureDetails) {

		if (TextUtils.isEmpty(pluginId) || "0".equals(pluginId)) return;
		final String jsonData = (payload != null) ? Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) : "";

		// Falls back to an encoded empty object when no connection failure details are given
		String jsonDataConnectionFailureDetails = Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		if (connectionFailureDetails != null) {
			jsonDataConnectionFailureDetails = Base64.encodeToString(connectionFailureDetails.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		}

		// The AiqError is concatenated through its toString, so the script receives its name
		// unquoted, such as ContainerError, or null when no error was set.
		controller.invokeLoadUrl("javascript:aiq._internal.fireFailureCallback('" + escapeJavascriptString(pluginId) + "', '" + jsonData + "', " + error + ", '" + jsonDataConnectionFailureDetails + "');");
	}

	protected void triggerJavascriptEvent(String eventType, String eventData, JsonArray attachments, boolean shouldJoin, boolean shouldValidate) {
		// Event type and data are escaped as text, while the attachments array is Base64-encoded
		// JSON, or an empty string when null.
		final String jsonData = (attachments != null) ? Base64.encodeToString(attachments.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) : "";
		controller.invokeLoadUrl("javascript:aiq._internal.triggerEvent('" + escapeJavascriptString(eventType) + "', '" + escapeJavascriptString(eventData) + "', '" + jsonData + "', " + shouldJoin + ", " + shouldValidate + ");");
	}

	protected static String convertStringToJsonString(String message) {
		return convertStringToJson(message).toString();
	}

	/**
	 * Logs the message as a command failure and wraps it under the message key. org.json drops a
	 * key whose value is null, so a null message gives an empty object.
	 */
	protected static JSONObject convertStringToJson(String message) {
		final JSONObject json = new JSONObject();
		try {
			Log.w(TAG, "Failure when executing command. [message]: [" + message + "]");
			json.put(WellKnownKeys.EXCEPTION_MESSAGE, message);
		} catch (JSONException ex) {
		}
		return json;
	}

	/**
	 * Same shape as convertStringToJson but without logging. An exception whose getMessage is null
	 * yields an empty object.
	 */
	protected static String convertExceptionToJsonString(Exception e) {
		final JSONObject json = new JSONObject();
		try {
			json.put(WellKnownKeys.EXCEPTION_MESSAGE, e.getMessage());
		} catch (JSONException ex) {
		}
		return json.toString();
	}

	/**
	 * Joins the lines without their terminators, then parses an object and, if that fails, an
	 * array. If both fail, the array's JSONException propagates. A read error is logged and gives
	 * null.
	 */
	protected static Object convertStreamToJson(InputStream stream) throws JSONException {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuilder total = new StringBuilder();
			for (String line; (line = r.readLine()) != null; ) {
				total.append(line);
			}
			try {
				return new JSONObject(total.toString());
			} catch (JSONException exception) {
				return new JSONArray(total.toString());
			}
		} catch (IOException e) {
			Log.w(TAG, "Error converting stream to JSON", e);
		}
		return null;
	}

	/**
	 * Hooks with empty defaults for subclasses: no cleanup, activity results not handled, and no
	 * saved state.
	 */
	public void cleanup() {
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void restoreInstanceState(Bundle state) {
	}

	public Bundle saveInstanceState() {
		return null;
	}

	/**
	 * Builds the script-side view of an attachment. Name, content type, state and sync status are
	 * always added. The resource URL is added only when the download finished, and the rejection
	 * reason only when the sync status carries one.
	 */
	public static JsonObject createAttachmentResult(Attachment attachment, boolean useLegacyAttachmentResourceId) {

		String jsonAttachmentState;
		// Not started, in progress and retry all show as unavailable; failed and any unknown value
		// show as failure.
		switch (attachment.getDownloadStatus()) {
			case DownloadStatus.FINISHED:
				jsonAttachmentState = "available";
				break;
			case DownloadStatus.NOT_STARTED:
			case DownloadStatus.IN_PROGRESS:
			case DownloadStatus.SHOULD_RETRY:
				jsonAttachmentState = "unavailable";
				break;
			case DownloadStatus.FAILED:
				jsonAttachmentState = "failure";
				break;
			default:
				Log.w(TAG, "Got unknown download status when creating attachment result " + "[downloadStatus]: ["
						+ attachment.getDownloadStatus() + "]");
				jsonAttachmentState = "failure";
		}

		String resourceUrl = attachment.getLocalPath();
		// A fresh random UUID makes every result's URL distinct, even for the same file.
		// sanitizeResourceURL removes it again by cutting at the first question mark.
		resourceUrl += "?__aiq_version=" + UUID.randomUUID().toString();

		JsonObject resultObject = new JsonObject();
		resultObject.addProperty(WellKnownKeys.ATTACHMENT_NAME, attachment.getName());
		resultObject.addProperty(WellKnownKeys.RESOURCE_CONTENT_TYPE, attachment.getContentType());
		// Download status 2 means the attachment is available
		if (DownloadStatus.FINISHED == attachment.getDownloadStatus()) {
			resultObject.addProperty(WellKnownKeys.RESOURCE_URL, resourceUrl);
			if (useLegacyAttachmentResourceId)
				resultObject.addProperty(WellKnownKeys.ATTACHMENT_RESOURCE_ID, resourceUrl);
		}
		resultObject.addProperty(WellKnownKeys.ATTACHMENT_STATE, jsonAttachmentState);
		resultObject.addProperty(WellKnownKeys.ATTACHMENT_STATUS, SyncStatus.format(attachment.getSyncStatus()
				.getAsInt()));
		if (attachment.getSyncStatus().isRejectedWithReason())
			resultObject.addProperty(WellKnownKeys.ATTACHMENT_REJECTION_REASON, attachment.getSyncStatus().toString());

		return resultObject;
	}

	protected Uri sanitizeResourceURL(String url) throws MalformedURLException {
		if (url.contains("?")) {
			url = url.split("\\?")[0];
		}

		Uri resourceUri;
		try {
			new URL(url);
			resourceUri = Uri.parse(url);
		} catch (MalformedURLException e) {
			if (url.startsWith(File.separator)) {
				url = "file://" + url;
			} else if (!url.startsWith("content://")) {
				url = getController().getApplicationBaseURL() + File.separator + url;
			}
			resourceUri = Uri.parse(url);
		}
		return resourceUri;
	}

	/**
	 * Command with success and failure callbacks. tryExecute returns true or false after storing
	 * the outcome with setResponse or setFailureResponse, and run sends that outcome to the
	 * matching callback id.
	 */
	protected abstract class BridgeRunnable implements Runnable {

		private final String caption;
		private final String successCallback;
		private final String failureCallback;
		private final String errorCallBack;
		/**
		 * Set only through the three-argument setFailureResponse. When it stays null, the failure
		 * callback sends an encoded empty object.
		 */
		private JSONObject connectionFailureDetails = null;

		private String response;
		private AiqError error;

		/**
		 * When true, a non-null success response is sent with the convertParameters flag set to
		 * true.
		 */
		protected boolean useApply;

		public BridgeRunnable(String caption, String successCallback, String failureCallback, String errorCallBack) {
			this.caption = caption;
			this.successCallback = successCallback;
			this.failureCallback = failureCallback;
			this.errorCallBack = errorCallBack;
		}

		public BridgeRunnable(String caption) {
			this(caption, null, null, null);
		}

		public String getResponse() {
			return response;
		}

		public AiqError getError() {
			return error;
		}

		@Override
		public void run() {
			// Log any unhandled exception as error, because they seem to go unnoticed if thrown from an host thread-
			// pool
			try {
				Log.d(TAG, "Executing [command]: [" + caption + "]");

				Exception pluginException = null;
				boolean result = false;
				// Exceptions are kept and reported after the destroyed check. OutOfMemoryError is
				// an Error, not an Exception, so it needs its own catch and is reported at once,
				// before that check.
				try {
					result = tryExecute();
				} catch (Exception e) {
					pluginException = e;
				} catch (OutOfMemoryError oomException) {
					Log.e(TAG, "Out of memory while running bridge methods", oomException);
					invokeCallback(this.failureCallback, "", new AiqError(AiqError.OutOfMemoryError), null);
					return;
				}

				// The work in tryExecute has already run; only its reporting is skipped.
				if (isDestroyed) {
					return;
				}

				// A false result with no exception means tryExecute chose failure, and onFailure
				// reads the stored response and error.
				if (result) {
					onSuccess();
				} else
					onFailure(pluginException);
			} catch (Exception e) {
				Log.e(TAG, "Exception from callback after [command]: [" + caption + "]", e);
			}
		}

		protected void onSuccess() {
			Log.d(TAG, "Success from [command]: [" + caption + "]");

			String callSuccess = getResponse();
			if (callSuccess == null) {
				invokeCallback(successCallback, failureCallback, errorCallBack);
			} else {
				// Both paths Base64-encode the response and skip an empty or 0 id; useApply only
				// switches convertParameters on.
				if (useApply) {
					invokeCallback(successCallback, callSuccess, true, true);
				} else {
					invokeCallback(successCallback, callSuccess);
				}
			}
		}

		protected void onFailure(Exception pluginException) throws JSONException {
			String failureResponse;
			AiqError error;

			// A null exception means tryExecute returned false, so the stored response and error
			// are sent, and an error never set goes as null. A thrown exception is reported as
			// ContainerError with its message as JSON.
			if (pluginException == null) {
				failureResponse = getResponse();
				error = getError();

				Log.d(TAG, "Failure from [command, message, error]: [" + caption + ", " + failureResponse
						+ ", " + error + "]");
			} else {
				failureResponse = convertExceptionToJsonString(pluginException);
				error = new AiqError(AiqError.ContainerError);
				Log.e(TAG, "Exception from [command]: [" + caption + "]", pluginException);
			}
			invokeCallback(failureCallback, failureResponse, error, connectionFailureDetails);
		}

		protected void setResponse(String response) {
			this.response = response;
		}

		/**
		 * Sets both values that onFailure sends when tryExecute returns false. setResponse alone
		 * leaves any earlier error in place.
		 */
		protected void setFailureResponse(String response, AiqError error) {
			this.response = response;
			this.error = error;
		}

		protected void setFailureResponse(String response, AiqError error,
										  JSONObject connectionFailureDetails) {
			setFailureResponse(response, error);
			this.connectionFailureDetails = connectionFailureDetails;
		}

		protected abstract boolean tryExecute() throws Exception;
	}

	/**
	 * Command with no success callback. It reports only exceptions thrown by tryExecute, sending
	 * their message as JSON to the error callback id, unless the bridge has been destroyed.
	 */
	protected abstract class SimpleRunnable implements Runnable {
		private final String caption;
		private final String errorCallBack;

		public SimpleRunnable(String caption, String errorCallBack) {
			this.caption = caption;
			this.errorCallBack = errorCallBack;
		}

		@Override
		public void run() {
			// Log any unhandled exception as error, because they seem to go unnoticed if thrown from an host thread-
			// pool
			try {
				Log.d(TAG, "Executing [command]: [" + caption + "]");

				Exception pluginException = null;
				try {
					tryExecute();
				} catch (Exception e) {
					pluginException = e;
				}

				if (isDestroyed) {
					return;
				}

				if (pluginException != null)
					onException(pluginException);
			} catch (Exception e) {
				Log.e(TAG, "Exception from callback after [command]: [" + caption + "]", e);
			}
		}

		protected void onException(Exception pluginException) throws JSONException {
			Log.e(TAG, "Exception from [command]: [" + caption + "]", pluginException);
			// The two-argument invokeCallback skips an empty or 0 id and sends with persistence on
			// and parameter conversion off.
			invokeCallback(errorCallBack, convertExceptionToJsonString(pluginException));
		}

		protected abstract void tryExecute() throws Exception;
	}
}
