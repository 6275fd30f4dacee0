/*
 * Splits the results array of an upload response into two maps. Succeeded documents map to their
 * new revision, and failed documents map to their HTTP error code. Both maps use the id and
 * solution joined by a colon as the key. The JSON constructor fills them once, the no-argument
 * constructor leaves them empty, and the getters return read-only views.
 */
package com.melvovel.aiqcore.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Example of upload result:
 * Successfully written documents get _rev, failed ones get _error with the HTTP status code.
 *  {"results":[
 *      {"_id":"FJFcPU2xJrcEB9MV","_error":409,"_solution":"Wc7Z3ya2jUGSmtRU"},
 *      {"_id":"JS8w35iPU20nPBmo","_rev":2,"_solution":"Uy7TFxHE9IuGK2Ca"}]}
 */
public final class UploadResult {
    public static final String FIELD_ERROR = "_error";

    public static final String FIELD_ID = "_id";

    public static final String FIELD_REVISION = "_rev";

    public static final String FIELD_SOLUTION = "_solution";

    public static final String RESULTS = "results";

    private Map<String, Long> successDocuments = new HashMap<>();
    private Map<String, Integer> failedDocuments = new HashMap<>();

    public UploadResult() {
    }

    public UploadResult(JsonObject response) {
        JsonArray jsonResults = response.getAsJsonArray(RESULTS);
        String key;
        for (int i = 0; i < jsonResults.size(); i++) {
            JsonObject jsonResult = jsonResults.get(i).getAsJsonObject();
            // For the example above, "FJFcPU2xJrcEB9MV:Wc7Z3ya2jUGSmtRU" goes to the failed map
            // with 409, and "JS8w35iPU20nPBmo:Uy7TFxHE9IuGK2Ca" goes to the succeeded map with
            // revision 2. A repeated key keeps the later entry.
            key = jsonResult.get(FIELD_ID).getAsString() + ":" + jsonResult.get(FIELD_SOLUTION).getAsString();

            if (!jsonResult.has(FIELD_ERROR)) {
                long revision = 0; // Defaults to 0 when no revision is returned
                if (jsonResult.has(FIELD_REVISION)) {
                    revision = jsonResult.get(FIELD_REVISION).getAsLong();
                }
                successDocuments.put(key, revision);
            } else { // Has error
                failedDocuments.put(key, jsonResult.get(FIELD_ERROR).getAsInt());
            }
        }
    }

    /**
     * Unmodifiable view: callers cannot change it, but it still reflects the underlying map.
     */
    public Map<String, Long> getSucceededDocuments() {
        return Collections.unmodifiableMap(successDocuments);
    }

    public Map<String, Integer> getFailedDocuments() {
        return Collections.unmodifiableMap(failedDocuments);
    }
}
