/*
 * Gives the web page a device-only store of JSON documents and their file attachments, held in two
 * tables of the signed-in account's SQLite database and scoped to this bridge's solution. Each
 * JavaScript method runs asynchronously in a BridgeRunnable. It validates arguments first,
 * reporting a failure with an AiqError code, or sets a response string for the success callback.
 * Documents are stored as a JSON body with id and type in their own columns, and asDocument merges
 * those back as _id and _type on every read. Attachments are rows that point to files copied under
 * the app's files directory, and deleting a document removes its attachment files and rows before
 * the document row.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.database.AiqDatabaseHelper;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.protocol.LocalAttachment;
import com.melvovel.aiqcore.utils.IOUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge that maps Java API functions to JS bridge function.
 */
public class LocalStorageBridge extends Bridge {
	public static final String JS_NAMESPACE = "LocalStorage";

	private static final String TAG = LocalStorageBridge.class.getSimpleName();
	/**
	 * Both tables carry a solution column, and every query, update and delete in this class
	 * filters on it, so solutions sharing the account database only see their own rows.
	 */
	private static final String DOCUMENT_TABLE = "LocalDocument";
	private static final String ATTACHMENT_TABLE = "LocalAttachment";

	public LocalStorageBridge(WebViewController controller, String solution) {
		super(controller, solution);
	}

	@JavascriptInterface
	public void getDocument(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "getDocument called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		// Returning false after setFailureResponse reports a failure; returning true reports the
		// response set.
		beginAsync(new BridgeRunnable("getDocument", successCallback, failureCallback, errorCallback) {
			// Check that the argument is valid
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// findDocument returns the stored body with _id and _type added, so the response
				// carries both even though they live in separate columns.
				final JsonObject document = findDocument(id);
				if (document == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				setResponse(document.toString());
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
					setFailureResponse("Type not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				try {
					// An empty filter returns every document of the type. A filter that is not
					// valid JSON makes the Gson parser throw, which is not caught here and so is
					// not reported as a failure.
					final JsonElement filter = TextUtils.isEmpty(filterProperties) ? null : new JsonParser().parse(filterProperties);
					// One cache is shared by all rows of this query and handed to
					// DocumentManagerImpl.match each time, so patterns compiled for one document
					// can be reused for the next.
					final SparseArray<Pattern> regexCache = new SparseArray<>();
					final JsonArray documents = new JsonArray();
					// Column 0 is the id and column 1 the JSON body. try-with-resources closes the
					// cursor even when match throws part way through.
					try (Cursor cursor = database().query(DOCUMENT_TABLE, new String[]{"id", "data"}, "type = ? AND solution = ?",
							new String[]{type, solution}, null, null, null)) {
						while (cursor.moveToNext()) {
							final JsonObject document = asDocument(cursor.getString(0), type, cursor.getString(1));
							if (filter == null || DocumentManagerImpl.match(document, filter, regexCache)) {
								documents.add(document);
							}
						}
					}
					setResponse(documents.toString());
				} catch (PatternSyntaxException ex) {
					setFailureResponse("Invalid filter: " + ex.getPattern(), new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				return true;
			}
		});
	}

	@JavascriptInterface
	public void createDocument(final String type, final String jsonObject, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "createDocument called [type, success, failure, error]: [" + type + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("createDocument", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(type)) {
					setFailureResponse("Type not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// getAsJsonObject throws when the fields are valid JSON but not an object, for
				// example an array, so that case leaves tryExecute as an exception rather than a
				// failure response.
				final JsonObject content = new JsonParser().parse(jsonObject).getAsJsonObject();
				// A caller-supplied _id is kept, otherwise a random UUID becomes the id. The _id
				// stays inside the stored body too, and asDocument writes the same value over it
				// on read.
				final String id = content.has("_id") ? content.get("_id").getAsString() : UUID.randomUUID().toString();
				// The duplicate check only looks within this solution, through findDocument.
				if (findDocument(id) != null) {
					setFailureResponse("Duplicate document identifier", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}
				final ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("type", type);
				values.put("data", content.toString());
				values.put("solution", solution);
				// insertOrThrow raises instead of returning -1 when the row cannot be written, so
				// a database constraint violation leaves through tryExecute.
				database().insertOrThrow(DOCUMENT_TABLE, null, values);
				// The response is built from the same body that was stored, plus _id and _type, so
				// the caller sees the id that was chosen.
				setResponse(asDocument(id, type, content.toString()).toString());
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				final JsonObject document = findDocument(id);
				if (document == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				final ContentValues values = new ContentValues();
				// The new fields replace the stored body wholesale rather than merging into it.
				// They are reparsed and reserialised, so only a JSON object is ever written.
				// Example: the stored body {"a":1,"b":2} updated with {"b":3} becomes {"b":3}.
				values.put("data", new JsonParser().parse(jsonObject).getAsJsonObject().toString());
				database().update(DOCUMENT_TABLE, values, "id = ? AND solution = ?", new String[]{id, solution});
				// The type is read from the existing document because an update never changes it.
				// The returned document is built from the new body.
				setResponse(asDocument(id, document.get("_type").getAsString(), values.getAsString("data")).toString());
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (findDocument(id) == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				// Attachment files are removed before the rows. The result of each File.delete is
				// not checked, and the attachment rows and then the document row are deleted
				// regardless.
				for (LocalAttachment attachment : findAttachments(id, null)) {
					new File(attachment.getLocalPath()).delete();
				}
				database().delete(ATTACHMENT_TABLE, "documentId = ? AND solution = ?", new String[]{id, solution});
				database().delete(DOCUMENT_TABLE, "id = ? AND solution = ?", new String[]{id, solution});
				// An empty string is the success response for deletions.
				setResponse("");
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (findDocument(id) == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				// Each entry comes from createAttachmentResult, so every call returns a fresh
				// version parameter in each resourceUrl, even for unchanged files.
				final JSONArray attachments = new JSONArray();
				for (LocalAttachment attachment : findAttachments(id, null)) {
					attachments.put(createAttachmentResult(attachment));
				}
				setResponse(attachments.toString());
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (findDocument(id) == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				// Only reached once the document exists, so a missing attachment is reported with
				// NameNotFoundError, separate from a missing document.
				final LocalAttachment attachment = findAttachment(id, name);
				if (attachment == null) {
					setFailureResponse("Attachment not found", new AiqError(AiqError.NameNotFoundError));
					return false;
				}
				setResponse(createAttachmentResult(attachment).toString());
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// org.json is used here, and a string that is not a JSON object makes the
				// constructor throw JSONException out of tryExecute.
				final JSONObject json = new JSONObject(jsonObject);
				// optString with a null fallback turns a missing key into null, which
				// TextUtils.isEmpty treats like an empty string.
				if (TextUtils.isEmpty(json.optString("contentType", null))) {
					setFailureResponse("Content type not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(json.optString("resourceUrl", null))) {
					setFailureResponse("Resource not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// The document must exist before any file is written for it.
				if (findDocument(id) == null) {
					setFailureResponse("Document not found", new AiqError(AiqError.IdNotFoundError));
					return false;
				}
				// Without a name, a random UUID is used. A name given as a number is taken as its
				// string form by optString.
				final String name = json.optString("name", UUID.randomUUID().toString());
				// Names are unique per document and solution, checked here before the file is
				// copied.
				if (findAttachment(id, name) != null) {
					setFailureResponse("Duplicate attachment name", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}
				final File file = new File(new File(controller.getContext().getFilesDir(), AiqAccountManagerImpl.getInstance().getAccount().getHashCode()
						+ File.separator + "local" + File.separator + solution + File.separator + id), UUID.randomUUID().toString());
				// copyResource creates the parent folders. When the resource is missing, no row is
				// written and the failure names ResourceNotFoundError.
				if (!copyResource(json.getString("resourceUrl"), file)) {
					setFailureResponse("Resource not found", new AiqError(AiqError.ResourceNotFoundError));
					return false;
				}
				final ContentValues values = new ContentValues();
				values.put("documentId", id);
				values.put("name", name);
				values.put("contentType", json.getString("contentType"));
				values.put("path", file.getAbsolutePath());
				values.put("solution", solution);
				database().insertOrThrow(ATTACHMENT_TABLE, null, values);
				// The row is read back, so the response reflects what was stored, with a fresh
				// version parameter on the path.
				setResponse(createAttachmentResult(findAttachment(id, name)).toString());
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
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(jsonObject)) {
					setFailureResponse("Fields not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				final JSONObject json = new JSONObject(jsonObject);
				if (TextUtils.isEmpty(json.optString("contentType", null))) {
					setFailureResponse("Content type not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(json.optString("resourceUrl", null))) {
					setFailureResponse("Resource not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// A missing document and a missing attachment both report NameNotFoundError here,
				// whereas getAttachment reports them with different codes.
				final LocalAttachment attachment = findDocument(id) == null ? null : findAttachment(id, name);
				if (attachment == null) {
					setFailureResponse("Attachment not found", new AiqError(AiqError.NameNotFoundError));
					return false;
				}
				// The new content overwrites the existing file in place, so the stored path and
				// name stay the same and only contentType changes in the row.
				if (!copyResource(json.getString("resourceUrl"), new File(attachment.getLocalPath()))) {
					setFailureResponse("Resource not found", new AiqError(AiqError.ResourceNotFoundError));
					return false;
				}
				final ContentValues values = new ContentValues();
				values.put("contentType", json.getString("contentType"));
				database().update(ATTACHMENT_TABLE, values, "documentId = ? AND name = ? AND solution = ?", new String[]{id, name, solution});
				setResponse(createAttachmentResult(findAttachment(id, name)).toString());
				return true;
			}
		});
	}

	@JavascriptInterface
	public void deleteAttachment(final String id, final String name, final String successCallback, final String failureCallback, final String errorCallback) {
		Log.d(TAG, "deleteAttachment called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");

		beginAsync(new BridgeRunnable("deleteAttachment", successCallback, failureCallback, errorCallback) {
			@Override
			protected boolean tryExecute() throws Exception {
				if (TextUtils.isEmpty(id)) {
					setFailureResponse("Identifier not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				if (TextUtils.isEmpty(name)) {
					setFailureResponse("Name not specified", new AiqError(AiqError.InvalidArgumentError));
					return false;
				}

				// As in updateAttachment, the document check folds into the attachment lookup, so
				// both cases report NameNotFoundError.
				final LocalAttachment attachment = findDocument(id) == null ? null : findAttachment(id, name);
				if (attachment == null) {
					setFailureResponse("Attachment not found", new AiqError(AiqError.NameNotFoundError));
					return false;
				}
				// The file is removed before the row, and a failed file delete does not stop the
				// row delete.
				new File(attachment.getLocalPath()).delete();
				database().delete(ATTACHMENT_TABLE, "documentId = ? AND name = ? AND solution = ?", new String[]{id, name, solution});
				setResponse("");
				return true;
			}
		});
	}

	/**
	 * Converts the specified LocalAttachment to a JSONobject result according the the JS bridge API specification.
	 */
	private JSONObject createAttachmentResult(LocalAttachment attachment) throws JSONException {
		// Append a random version parameter to the path so the webview does not serve a cached copy of the file.
		final String resourceUrl = attachment.getLocalPath() + "?__aiq_version=" + UUID.randomUUID().toString();

		// These three keys form the attachment result for every attachment method of this bridge.
		final JSONObject result = new JSONObject();
		result.put("name", attachment.getName());
		result.put("contentType", attachment.getContentType());
		result.put("resourceUrl", resourceUrl);

		return result;
	}

	/**
	 * The device-only store lives in the signed-in account's database, beside the synced one.
	 */
	private SQLiteDatabase database() {
		// Called for every query rather than held in a field, so the current account's hash is
		// looked up again on each use. Reads also go through the writable database.
		return AiqDatabaseHelper.getInstance(controller.getContext(), AiqAccountManagerImpl.getInstance().getAccount().getHashCode())
				.getWritableDatabase();
	}

	/**
	 * Writes _id and _type over any same-named fields in the body, so the id and type columns win.
	 * Example: data {"a":1}, id "x", type "t" gives {"a":1,"_id":"x","_type":"t"}.
	 */
	private static JsonObject asDocument(String id, String type, String data) {
		final JsonObject document = new JsonParser().parse(data).getAsJsonObject();
		document.addProperty("_id", id);
		document.addProperty("_type", type);
		return document;
	}

	/**
	 * Returns null when no row matches the id in this solution. When several rows match, the first
	 * the query returns is used.
	 */
	private JsonObject findDocument(String id) {
		try (Cursor cursor = database().query(DOCUMENT_TABLE, new String[]{"type", "data"}, "id = ? AND solution = ?",
				new String[]{id, solution}, null, null, null)) {
			return cursor.moveToFirst() ? asDocument(id, cursor.getString(0), cursor.getString(1)) : null;
		}
	}

	/**
	 * A null name lists every attachment of the document. A name adds an equality clause and a
	 * third argument, so the selection text and argument array must change together.
	 */
	private List<LocalAttachment> findAttachments(String id, String name) {
		final List<LocalAttachment> attachments = new ArrayList<>();
		try (Cursor cursor = database().query(ATTACHMENT_TABLE, new String[]{"name", "contentType", "path"},
				"documentId = ? AND solution = ?" + (name == null ? "" : " AND name = ?"),
				name == null ? new String[]{id, solution} : new String[]{id, solution, name}, null, null, null)) {
			while (cursor.moveToNext()) {
				attachments.add(new LocalAttachment.Builder().withDocId(id).withName(cursor.getString(0)).inSolution(solution)
						.withContentType(cursor.getString(1)).withLocalPath(cursor.getString(2)).build());
			}
		}
		return attachments;
	}

	/**
	 * Returns null when nothing matches. When several rows share the name, the first the query
	 * returns is used.
	 */
	private LocalAttachment findAttachment(String id, String name) {
		final List<LocalAttachment> attachments = findAttachments(id, name);
		return attachments.isEmpty() ? null : attachments.get(0);
	}

	/**
	 * Copies the resource the page names (content URI, file or URL, as for synced attachments) to
	 * the file; false when the resource does not exist.
	 */
	private boolean copyResource(String url, File file) throws Exception {
		// The URL first goes through sanitizeResourceURL. A content scheme is then read through
		// the ContentResolver, and any other scheme, such as file or http, through java.net.URL.
		final Uri uri = sanitizeResourceURL(url);
		// Creates the document's attachment folder before the copy writes into it. An existing
		// folder is left as it is, and the return value is not checked.
		file.getParentFile().mkdirs();
		try (InputStream stream = "content".equals(uri.getScheme()) ? controller.getContext().getContentResolver().openInputStream(uri)
				: new URL(uri.toString()).openStream()) {
			IOUtils.copy(stream, file);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
}
