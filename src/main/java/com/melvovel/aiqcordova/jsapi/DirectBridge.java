/*
 * Lets JavaScript send an HTTP request through Direct.call and receive the converted response.
 * call runs asynchronously as a BridgeRunnable: tryExecute validates the descriptor, chooses the
 * request data (an inline body, a stream opened from a resource URL, or nothing) and sets
 * Content-Type. After the request, interpretData turns the response bytes into a value chosen by
 * media type. Each failure path calls setFailureResponse and returns false, and the single success
 * path calls setResponse and returns true.
 */
package com.melvovel.aiqcordova.jsapi;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.protocol.Direct;
import com.melvovel.aiqcordova.protocol.DirectCallResponse;
import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.utils.CollectionUtils;
import com.melvovel.aiqcore.utils.IOUtils;
import com.melvovel.aiqcore.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectBridge extends Bridge {

    public static final String JS_NAMESPACE = "Direct";

    private static final String TAG = DirectBridge.class.getSimpleName();
    private static final String SOLUTION_KEY = "_solution";
    private static final String TEMPORARY_FOLDER = "direct";

    // Call parameters
    private static final String ENDPOINT_KEY = "endpoint";
    private static final String PARAMS_KEY = "params";
    private static final String HEADERS_KEY = "headers";
    private static final String METHOD_KEY = "method";
    private static final String CONTENT_TYPE_KEY = "contentType";
    private static final String BODY_KEY = "body";
    private static final String RESOURCE_URL_KEY = "resourceUrl";

    // Descriptor properties
    private static final String DESCRIPTOR_STATUS = "status";
    private static final String DESCRIPTOR_HEADERS = "headers";
    private static final String DESCRIPTOR_MESSAGE = "message";
    private static final String DESCRIPTOR_CONTENT_TYPE = "contentType";
    private static final String DESCRIPTOR_BODY = "body";
    private static final String DESCRIPTOR_RESOURCE_URL = "resourceUrl";

    public DirectBridge(WebViewController controller, String solution) {
        super(controller, solution);
    }

    @JavascriptInterface
    public void call(String params, String success, String failure, String error) throws JSONException {
        Log.d(TAG, "call called [params, success, failure, error]: [" + params + ", " + success + ", " + failure + ", " + error + "]");
        beginAsync(new BridgeRunnable("call", success, failure, error) {

            @Override
            protected boolean tryExecute() throws IOException {
                if (TextUtils.isEmpty(params)) {
                    setFailureResponse("Descriptor not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                try {
                    JSONObject json = new JSONObject(params);
                    String endpoint = json.optString(ENDPOINT_KEY);
                    if (TextUtils.isEmpty(endpoint)) {
                        setFailureResponse("Endpoint not specified", new AiqError(AiqError.InvalidArgumentError));
                        return false;
                    }
                    // The endpoint and solution are put under the reserved keys "_endpoint" and
                    // "_solution" after the caller's params are copied, so they replace any caller
                    // params with those names.
                    Map<String, String> values = CollectionUtils.jsonObjectAsMap(json.optJSONObject(PARAMS_KEY));
                    values.put("_endpoint", endpoint);
                    values.put(SOLUTION_KEY, solution);

                    Map<String, String> headers = CollectionUtils.jsonObjectAsMap(json.optJSONObject(HEADERS_KEY));
                    // The method defaults to "get" and is lowercased, so "POST" and "post" are
                    // checked the same way below.
                    String method = json.optString(METHOD_KEY, "get").toLowerCase();
                    String contentType = json.optString(CONTENT_TYPE_KEY);
                    String body = json.optString(BODY_KEY);
                    String resourceUrl = json.optString(RESOURCE_URL_KEY);
                    // A body or resource URL combined with get or delete is rejected, e.g.
                    // {"method":"DELETE","body":"x"} becomes "delete" and fails as
                    // InvalidArgumentError.
                    if ((!TextUtils.isEmpty(body) || !TextUtils.isEmpty(resourceUrl)) && (method.equals("get") || method.equals("delete"))) {
                        setFailureResponse("Body not allowed", new AiqError(AiqError.InvalidArgumentError));
                        return false;
                    }
                    InputStream data;
                    // An inline body wins over resourceUrl when both are given, and it replaces
                    // any caller contentType: text/plain, or application/json only if the body
                    // parses as a JSON object, so "[1,2]" is still sent as text/plain.
                    if (!TextUtils.isEmpty(body)) {
                        data = new ByteArrayInputStream(body.getBytes("UTF-8"));
                        contentType = "text/plain";
                        try {
                            new JSONObject(body);

                            contentType = "application/json";
                        } catch (JSONException e) {
                            // Body does not contain valid JSON
                        }
                    } else if (!TextUtils.isEmpty(resourceUrl)) {
                        // A malformed URL or another IOException from opening the stream is thrown
                        // out of tryExecute, and only FileNotFoundException becomes
                        // ResourceNotFoundError.
                        URL url = new URL(resourceUrl);
                        try {
                            data = url.openStream();
                        } catch (FileNotFoundException e) {
                            setFailureResponse("Data not found", new AiqError(AiqError.ResourceNotFoundError));
                            return false;
                        }
                    } else {
                        // With neither a body nor a resource URL, put and post fail, while any
                        // other method, such as get or patch, is sent with null data.
                        if (method.equals("put") || method.equals("post")) {
                            setFailureResponse("Resource not specified", new AiqError(AiqError.InvalidArgumentError));
                            return false;
                        }

                        data = null;
                    }

                    // The computed content type is written under the exact key "Content-Type",
                    // replacing a caller header with that same key.
                    if (!TextUtils.isEmpty(contentType)) {
                        if (headers == null) {
                            headers = new HashMap<String, String>();
                        }
                        headers.put("Content-Type", contentType);
                    }

                    DirectCallResponse response = Direct.call(method, values, headers, data);
                    // The lookup uses the exact key "Content-Type", and a response without that
                    // header is reported as ConnectionError with text such as "503: <message>".
                    String responseContentType = response.getHeaders().get("Content-Type");
                    if (TextUtils.isEmpty(responseContentType)) {
                        setFailureResponse(response.getStatus() + ": " + response.getMessage(), new AiqError(AiqError.ConnectionError));

                        return false;
                    }
                    JSONObject descriptor = new JSONObject();
                    descriptor.put(DESCRIPTOR_STATUS, response.getStatus());
                    descriptor.put(DESCRIPTOR_HEADERS, new JSONObject(response.getHeaders()));
                    // putOpt leaves out the message key when the response has no message.
                    descriptor.putOpt(DESCRIPTOR_MESSAGE, response.getMessage());
                    descriptor.put(DESCRIPTOR_CONTENT_TYPE, responseContentType);
                    // Parameters such as "; charset=utf-8" are left out when the data is interpreted.
                    String mediaType = responseContentType.split(";")[0].trim();
                    // Data is interpreted before the status is checked, so error responses also
                    // get their body parsed or written to a file.
                    Object modifiedData = interpretData(response.getData(), mediaType);

                    if (WebUtils.isNotSuccess(response.getStatus())) {
                        if (mediaType.equals("application/json") || mediaType.startsWith("text/")) {
                            descriptor.put(DESCRIPTOR_BODY, modifiedData);
                        } else {
                            descriptor.put(DESCRIPTOR_RESOURCE_URL, modifiedData);
                        }

                        setFailureResponse("Invalid response from AIQ Server", new AiqError(AiqError.ConnectionError), descriptor);
                        return false;
                    }
                    // The success result is a two-element JSON array of [data, descriptor], and
                    // useApply is set only on this path.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(modifiedData);
                    jsonArray.put(descriptor);
                    setResponse(jsonArray.toString());
                    useApply = true;
                    return true;
                } catch (JSONException e) {
                    // JSONException here comes from unparsable params or an unparsable JSON
                    // response body, and its message is reported as ContainerError.
                    setFailureResponse(e.getMessage(), new AiqError(AiqError.ContainerError));
                    return false;
                }
            }
        });
    }


    // Helpers ---------------------------------------------------------------------------------------------------------------------------------

    private Object interpretData(byte[] data, String contentType) throws IOException, JSONException {
        Object modifiedData;
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            if (contentType.equals("application/json")) {
                modifiedData = convertStreamToJson(stream);
            } else if (contentType.startsWith("text/")) {
                modifiedData = IOUtils.streamToString(stream);
            } else {
                File path = new File(controller.getTemporaryFolder(), TEMPORARY_FOLDER);
                // mkdirs is only attempted when the folder is missing, and an IOException is
                // thrown only if creating it fails.
                if (!path.exists() && !path.mkdirs()) {
                    throw new IOException("Could not create folder " + path);
                }
                File file = new File(path, UUID.randomUUID().toString());
                IOUtils.copy(stream, file);
                modifiedData = file.getAbsolutePath();
            }
        } else {
            modifiedData = null;
        }
        return modifiedData;
    }
}
