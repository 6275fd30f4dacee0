package com.melvovel.aiqcordova.jsapi;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.protocol.LocalAttachment;

import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge that maps Java API functions to JS bridge function.
 */
public class LocalStorageBridge extends Bridge {
	/**
	 * Name of the JavaScript namespace this bridge is exposed under.
	 */
	public static final String JS_NAMESPACE = "LocalStorage";

	private static final String TAG = LocalStorageBridge.class.getSimpleName();

	public LocalStorageBridge(WebViewController controller, String solution) {
		super(controller, solution);
	}

	@JavascriptInterface
	public void getDocument(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "getDocument called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		// Each method here only checks its arguments; returning false after setFailureResponse
		// reports a failure, and returning true lets BridgeRunnable continue.
		beginAsync(new BridgeRunnable("getDocument", successCallback, failureCallback, errorCallback) {
			// Check that the argument is valid
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					// Missing arguments are reported as a failure with AiqError code 4 rather than
					// as an error.
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void getDocuments(final String type, final String filterProperties, final String successCallback, final String failureCallback,
			final String errorCallback) {
		Log.d(TAG, "getDocuments called [type, success, failure, error]: [" + type + ", " + successCallback + ", " + failureCallback + ", " + errorCallback
				+ "]");

		beginAsync(new BridgeRunnable("getDocuments", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(type)) {
					setFailureResponse("Type not specified", new AiqError(4));
					return false;
				}

				try {
					if (!TextUtils.isEmpty(filterProperties)) {
						// The filter is parsed only to validate it, and the parsed object is
						// discarded.
						new JSONObject(filterProperties);
					}
				} catch (PatternSyntaxException ex) {
					setFailureResponse("Invalid filter: " + ex.getPattern(), new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void createDocument(final String type, final String jsonObject, final String successCallback, final String failureCallback, final String errorCallback) {
		// The document fields are not logged, only the type and callbacks.
		Log.d(TAG, "createDocument called [type, success, failure, error]: [" + type + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("createDocument", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(type)) {
					setFailureResponse("Type not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void updateDocument(final String id, final String jsonObject, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "updateDocument called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("updateDocument", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void deleteDocument(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "deleteDocument called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("deleteDocument", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void getAttachments(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "getAttachments called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("getAttachments", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void getAttachment(final String id, final String name, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "getAttachment called [id, attachmentName, success, failure, error]: [" + id + ", " + name + ", " + successCallback + ", " + failureCallback
				+ ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("getAttachment", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void createAttachment(final String id, final String jsonObject, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "createAttachment called [id, jsonObject, success, failure, error]: [" + id + ", " + jsonObject + ", " + successCallback + ", " + failureCallback
				+ ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("createAttachment", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(4));
					return false;
				}

				// A malformed jsonObject throws JSONException out of tryExecute instead of
				// producing a failure response.
				final JSONObject json = new JSONObject(jsonObject);
				// optString with a null default makes both an absent and an empty contentType fail
				// this check.
				if (TextUtils.isEmpty(json.optString("contentType", null))) {
					setFailureResponse("Content type not specified", new AiqError(4));
					return false;
				}

				// resourceUrl is required alongside contentType for a new attachment.
				if (TextUtils.isEmpty(json.optString("resourceUrl", null))) {
					setFailureResponse("Resource not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void updateAttachment(final String id, final String name, final String jsonObject, final String successCallback, final String failureCallback,
			final String errorCallback) {
		Log.d(TAG, "updateAttachment called [id, name, success, failure, error]: [" + id + ", " + name + ", " + successCallback + ", " + failureCallback + ", "
				+ errorCallback + "]");

		beginAsync(new BridgeRunnable("updateAttachment", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(4));
					return false;
				}

				// The same contentType and resourceUrl rules as createAttachment apply to updates.
				final JSONObject json = new JSONObject(jsonObject);
				if (TextUtils.isEmpty(json.optString("contentType", null))) {
					setFailureResponse("Content type not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(json.optString("resourceUrl", null))) {
					setFailureResponse("Resource not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void deleteAttachment(final String id, final String name, final String successCallback, final String failureCallback, final String errorCallback) {
		// The attachment name is not included in this log line.
		Log.d(TAG, "deleteAttachment called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("deleteAttachment", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(4));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(4));
					return false;
				}

				return true;
			}
		});
	}

	/**
	 * Converts the specified LocalAttachment to a JSONobject result according the the JS bridge API specification.
	 */
	private JSONObject createAttachmentResult(LocalAttachment attachment) throws JSONException {
		// Append a random version parameter to the path so the webview does not serve a cached copy of the file.
		final String randomResourceName = attachment.getLocalPath() + "?__aiq_version=" + UUID.randomUUID().toString();

		final JSONObject result = new JSONObject();
		result.put("name", attachment.getName());
		result.put("contentType", attachment.getContentType());
		result.put("resourceUrl", randomResourceName);

		return result;
	}

}
