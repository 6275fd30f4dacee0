/*
 * Stores and reads Document objects through a content provider, one row per document addressed by
 * id and solution. Single lookups, full listings, updates and removals go straight to the
 * ContentResolver. get() instead hands back a DocumentsFilter builder, whose fetch runs a
 * selection query and keeps only the rows whose JSON form passes match against the filter element.
 * Every cursor opened here is closed in a finally block before a result leaves the method.
 * removeAll is the only path that broadcasts sync events: one DocumentDeleted for each document
 * read before the delete.
 */
package com.melvovel.aiqcore.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.providers.ProviderContracts.Documents;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implementation of {@link com.melvovel.aiqcore.managers.DocumentManager} that uses a {@code ContentProvider} to
 * hold objects locally.
 */

public class DocumentManagerImpl extends DocumentManager<Document> {

	private final static String TAG = DocumentManagerImpl.class.getSimpleName();

	/**
	 * Built from the same context as the manager and used only by removeAll.
	 */
	private final SyncEventBroadcaster syncEventBroadcaster;

	public DocumentManagerImpl(final Context context) {
		super(context);
		syncEventBroadcaster = new SyncEventBroadcaster(context);
	}

	@Override
	public Document get(final String id, final String solution) {
		Document doc;
		// The URI names one document by id and solution, so only the first row is read. The result
		// is null when the provider returns no cursor or no rows.
		final Uri uri = Documents.buildDocumentUri(contentAuthority, id, solution);
		final Cursor docCursor = contentResolver.query(uri, null, null, null, null);
		try {
			if ((null != docCursor) && docCursor.moveToFirst()) {
				doc = Document.fromCursor(docCursor);
			} else {
				doc = null;
			}
		} finally {
			if (null != docCursor) {
				docCursor.close();
			}
		}
		return doc;
	}

	@Override
	public DocumentsFilter get() {
		// Nothing is queried here; rows are read only when fetch runs, and withId narrows the
		// builder to one document.
		return new DocumentsFilter(contentResolver, contentAuthority);
	}

	@Override
	public List<Document> getAll() {
		final var docCursor = contentResolver.query(Documents.getContentUri(contentAuthority),
				null, null, null, null);
		try {
			// createDocumentsFromCursor needs the cursor already on its first row, which
			// moveToFirst provides, and a null filter keeps every row. An empty table yields an
			// immutable empty list.
			if ((null != docCursor) && docCursor.moveToFirst()) {
				return createDocumentsFromCursor(docCursor, null);
			}
		} finally {
			if (null != docCursor) {
				docCursor.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public void insert(final Document document) {
		final Uri uri = Documents.getContentUri(contentAuthority);
		// The URI the provider returns is not used, and the method reports nothing back.
		contentResolver.insert(uri, document.asContentValues());
	}

	@Override
	public boolean update(final Document document) {
		final Uri uri = Documents.buildDocumentUri(contentAuthority,
				document.getId(), document.getSolution());
		// True when at least one row under the id/solution URI changed; false when no stored
		// document has that id and solution.
		final int rows = contentResolver.update(uri,
				document.asContentValues(), null, null);
		return (0 != rows);
	}

	@Override
	public boolean remove(final Document document) {
		final Uri uri = Documents.buildDocumentUri(contentAuthority,
				document.getId(), document.getSolution());
		// Deletes by id and solution only; the other fields of the passed document play no part.
		final int deleted = contentResolver.delete(uri, null, null);
		return (0 != deleted);
	}

	/**
	 * Remove all stored items in the storage.
	 *
	 * @return number of objects removed.
	 */
	public int removeAll() {
		// The documents are read before the delete because afterwards their ids, types and
		// solutions can no longer be fetched for the per-document events.
		final List<Document> documents = getAll();
		Log.w(TAG, "Removing all documents");
		int deletedCount = contentResolver.delete(Documents.getContentUri(contentAuthority), null, null);
		// Events go out only when the provider reports at least one deleted row, and then there is
		// one per document in the list read above.
		if (deletedCount > 0) {
			for (Document document : documents) {
				syncEventBroadcaster.sendMessage(SyncEvent.DocumentDeleted, document.getId(), document.getType(), document.getSolution());
			}
		}
		return deletedCount;
	}

	/**
	 * Builder for a single document: it adds an id condition to whatever the base builder selects.
	 * Its fetch returns the first matching row or null, and unlike DocumentsFilter.fetch it
	 * applies no JSON filter to the row.
	 */
	public static class DocumentFilter extends GenericDocumentFilter<DocumentFilter> {

		String id;

		DocumentFilter(final ContentResolver resolver, final String contentAuthority, final String id) {
			super(resolver, contentAuthority);
			this.id = id;
		}

		@Override
		protected List<String> getSelectItems() {
			// Both overrides add the id, one to the argument list and one to the clause text, so
			// fetch passes them to the query together as the selection and its arguments.
			List<String> selectItems = super.getSelectItems();
			addSelectItem(selectItems, id);
			return selectItems;
		}

		@Override
		protected StringBuilder getSelectClauseBuilder() {
			final StringBuilder selection = super.getSelectClauseBuilder();
			appendWhereClause(selection, "id", id);
			return selection;
		}

		public Document fetch() {
			List<String> selectItems = getSelectItems();
			String[] selectItemsArray = selectItems.toArray(new String[selectItems.size()]);
			final StringBuilder selection = getSelectClauseBuilder();
			final var docCursor = contentResolver.query(Documents.getContentUri(contentAuthority), null, selection.toString(),
					selectItemsArray, null);
			try {
				if ((null != docCursor) && docCursor.moveToFirst()) {
					// Only the first matching row is returned and later rows are ignored; null
					// means there was no cursor or no match.
					return Document.fromCursor(docCursor);
				}
			} finally {
				if (null != docCursor) {
					docCursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * Builder for a list of documents: fetch queries by the built selection, then filters the
	 * returned rows in memory against the inherited JSON filter.
	 */
	public static class DocumentsFilter extends GenericDocumentFilter<DocumentsFilter> {

		DocumentsFilter(final ContentResolver resolver, final String contentAuthority) {
			super(resolver, contentAuthority);
		}

		public DocumentFilter withId(final String id) {
			return new DocumentFilter(contentResolver, contentAuthority, id);
		}

		public List<Document> fetch() {
			List<String> selectItems = getSelectItems();
			String[] selectItemsArray = selectItems.toArray(new String[selectItems.size()]);
			final StringBuilder selection = getSelectClauseBuilder();
			final var docCursor = contentResolver.query(Documents.getContentUri(contentAuthority), null, selection.toString(),
					selectItemsArray, null);
			try {
				if ((null != docCursor) && docCursor.moveToFirst()) {
					// With a null filter every row the selection returns is kept; otherwise each
					// row's JSON is checked with match.
					return createDocumentsFromCursor(docCursor, this.filter);
				}
			} finally {
				if (null != docCursor) {
					docCursor.close();
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Callers must have moved the cursor to its first row, because the do-while reads the current
	 * row before advancing. One regex cache is shared by all rows of the call, so each pattern in
	 * the filter is compiled once per fetch rather than once per row.
	 */
	private static List<Document> createDocumentsFromCursor(Cursor docCursor, JsonElement jsonFilter) {
		final var documents = new ArrayList<Document>(docCursor.getColumnCount());
		var regexCache = new SparseArray<Pattern>();
		do {
			Document doc = Document.fromCursor(docCursor);
			if (jsonFilter != null) {
				// A PatternSyntaxException from match, raised by a bad regex or a malformed range,
				// is not caught here and ends the whole fetch.
				if (DocumentManagerImpl.match(doc.asJson(), jsonFilter, regexCache)) {
					documents.add(doc);
				}
			} else {
				documents.add(doc);
			}
		} while (docCursor.moveToNext());
		return documents;
	}

	/**
	 * Recursive structural match of a document (element) against a filter; the filter's shape
	 * picks the rule. Objects match when every filter key exists in the document and its value
	 * matches; extra document keys are ignored.
	 */
	public static boolean match(JsonElement element, JsonElement filter, SparseArray<Pattern> regexCache) throws PatternSyntaxException {
		if (element.isJsonObject() && filter.isJsonObject()) {
			JsonObject object = (JsonObject) filter;
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				String key = entry.getKey();
				if (!((JsonObject) element).has(key)) {
					return false;
				}
				if (!match(((JsonObject) element).get(key), object.get(key), regexCache)) {
					return false;
				}
			}
		} else if (element.isJsonArray() && filter.isJsonArray()) {
			// Arrays match only when they have the same length and the entries match in order:
			// [1,2] matches filter [1,2], but [1,2,3] does not.
			JsonArray array = (JsonArray) filter;
			int length = array.size();
			if (((JsonArray) element).size() != length) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (!match(((JsonArray) element).get(i), array.get(i), regexCache)) {
					return false;
				}
			}
		} else if (element.isJsonPrimitive() && filter.isJsonArray()) {
			// A primitive element against an array filter is a numeric range check [min, max],
			// inclusive at both ends, where JSON null leaves that end open. For example, 5 against
			// [1, null] matches, and 5 against [null, 3] fails because 5 > 3.
			JsonArray range = (JsonArray) filter;
			if (range.size() != 2) {
				// Any range that does not have exactly two entries is rejected with offset 0.
				throw new PatternSyntaxException("Invalid range", range.toString(), 0);
			}
			JsonElement min = range.get(0);
			JsonElement max = range.get(1);
			boolean hasMin = min != JsonNull.INSTANCE;
			boolean hasMax = max != JsonNull.INSTANCE;
			// A min that is neither null nor numeric is reported at offset 1, just after the
			// opening bracket.
			if (hasMin && !(min.isJsonPrimitive() && ((JsonPrimitive) min).isNumber())) {
				throw new PatternSyntaxException("Invalid range", range.toString(), 1);
			} else if (hasMax && !(max.isJsonPrimitive() && ((JsonPrimitive) max).isNumber())) {
				try {

					/*
					 * Build the range text to report the offset of the invalid maximum.
					 */

					JSONStringer stringer = new JSONStringer();
					stringer.array();
					stringer.value(min);
					// The text so far holds the opening bracket and the min value; the offset
					// skips the comma too, so it points at the start of the max value.
					int startOffset = 1 + stringer.toString().length();
					stringer.value(max);
					stringer.endArray();
					throw new PatternSyntaxException("Invalid range", stringer.toString(), startOffset);
				} catch (JSONException e) {
				}
			}
			// Gson's getAsDouble parses a string primitive as a number, so "7" compares like 7.
			double d = element.getAsDouble();
			if (hasMin && (d < min.getAsDouble())) {
				return false;
			} else if (hasMax && (d > max.getAsDouble())) {
				return false;
			}
		} else if ((element.isJsonPrimitive() && ((JsonPrimitive) element).isBoolean()) && (filter.isJsonPrimitive() && ((JsonPrimitive) filter).isBoolean())) {
			// Booleans match only when the values are equal. A boolean element against a string
			// filter reaches the regex branch, where filter "true" accepts element true.
			if (element.getAsBoolean() != filter.getAsBoolean()) {
				return false;
			}
		}

		/*
		 * Compare numbers by their bit patterns rather than as strings.
		 */

		else if ((element.isJsonPrimitive() && ((JsonPrimitive) element).isNumber()) && (filter.isJsonPrimitive() && ((JsonPrimitive) filter).isNumber())) {
			// doubleToLongBits makes NaN equal to NaN and keeps 0.0 and -0.0 apart, unlike ==; 1
			// and 1.0 become the same double and match.
			if (Double.doubleToLongBits(element.getAsDouble()) != Double.doubleToLongBits(filter.getAsDouble())) {
				return false;
			}
		} else if (filter.isJsonNull()) {
			if (!element.isJsonNull()) {
				return false;
			}
		} else {

			/*
			 * Fall back to regex matching on everything else
			 */

			if (element.isJsonNull()) {
				return false;
			}
			// The whole element text must match, since matches() anchors both ends: filter "a.*"
			// accepts "abc" but not "xabc". A number element such as 42 is matched as the text
			// "42".
			final String pattern = filter.getAsString();
			// The cache is keyed by String.hashCode; a cached Pattern of another text with the same
			// hash is compiled anew and replaced.
			int id = pattern.hashCode();
			// A null cache is allowed, in which case the pattern is compiled on every call.
			Pattern regex = regexCache == null ? null : regexCache.get(id);
			if (regex == null || !regex.pattern().equals(pattern)) {
				regex = Pattern.compile(pattern);
				if (regexCache != null) {
					regexCache.put(id, regex);
				}
			}
			if (!regex.matcher(element.getAsString()).matches()) {
				return false;
			}
		}
		return true;
	}
}
