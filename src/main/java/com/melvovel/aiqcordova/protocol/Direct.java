/*
 * Sends one HTTP request to the direct-call endpoint of the signed-in account and wraps the
 * outcome in a DirectCallResponse. call first needs an account and refreshes the static cached
 * account and endpoint URL when the account or session changes. It then appends the query to the
 * URL and dispatches on the method, with PUT and POST going through sendPutOrPost. handleResponse
 * turns an OkHttp response into headers, body bytes and status. Failures that occur before any
 * HTTP status exists go through withFailure, which logs the message and returns status -1.
 */
package com.melvovel.aiqcordova.protocol;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.networking.ConnectionBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Response;

import org.json.JSONException;

public class Direct {

  private static final String TAG = Direct.class.getSimpleName();
  /**
   * Static, so it is shared by every caller; it is replaced whenever isSameAccountAndSession says
   * the current account differs.
   */
  private static AiqAccount cachedAccount;
  /**
   * Endpoint read from cachedAccount; it is reread only when it is null or the account was just
   * replaced.
   */
  private static String cachedDirectUrl;

  private Direct() {
  }

  /**
   * Makes an HTTP call
   *
   * @param method  Request method
   * @param query   Http query
   * @param headers Http headers
   * @param body    An InputStream representing the intended body contents of the request
   */
  public static DirectCallResponse call(String method, Map<String, String> query, Map<String, String>
      headers, InputStream body) throws IOException {
    AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
    if (account == null) {
      return withFailure("Can't make a direct call without a user account");
    }

    // Forces the URL to be reread below, so a changed account or session never reuses the earlier
    // endpoint.
    boolean isUpdated = false;
    if (cachedAccount == null || !account.isSameAccountAndSession(cachedAccount)) {
      cachedAccount = account;
      isUpdated = true;
    }

    if (cachedDirectUrl == null || isUpdated) {
      cachedDirectUrl = cachedAccount.getDirectUrl();
      // The cache stays null here, so the next call asks the account again.
      if (cachedDirectUrl == null) {
        return withFailure("Direct calls not supported by the backend");
      }
    }

    // Entries are appended in the map's iteration order and encoded by Uri.Builder; for example,
    // {a=1} on a base URL gives base?a=1.
    Uri.Builder builder = Uri.parse(cachedDirectUrl).buildUpon();
    if (query != null) {
      for (Map.Entry<String, String> queryItem : query.entrySet()) {
        builder.appendQueryParameter(queryItem.getKey(), queryItem.getValue());
      }
    }
    Uri uri = builder.build();

    Response response;
    try {
      // Matching ignores case, so "post" works; an unknown method throws
      // UnsupportedOperationException to the caller instead of returning a failure.
      switch (method.toUpperCase()) {
        case "GET":
          response = new ConnectionBuilder().get(uri.toString()).headers(headers).execute();
          break;
        case "PUT":
        case "POST":
          response = sendPutOrPost(method, headers, body, uri.toString());
          break;
        case "DELETE":
          response = new ConnectionBuilder().delete(uri.toString()).headers(headers).execute();
          break;
        default:
          throw new UnsupportedOperationException("Request method " + method + " is not " +
              "supported");
      }
    } catch (JSONException ex) {
      // JSON errors raised while building the request become failure responses, while an
      // IOException propagates to the caller.
      return withFailure(ex.getMessage());
    }

    if (response == null) {
      return withFailure("Unknown error during direct call");
    }

    return handleResponse(response);
  }

  private static Response sendPutOrPost(String method, Map<String, String> headers, InputStream
      body, String uri) throws JSONException, IOException {
    // Falls back to application/octet-stream when the header is missing or empty; the full header
    // map is still applied afterwards.
    String contentType = headers.get("Content-Type");
    if (contentType == null || TextUtils.isEmpty(contentType)) {
      contentType = "application/octet-stream";
    }
    if (method.equalsIgnoreCase("PUT")) {
      return new ConnectionBuilder()
          .put(uri)
          .body(body, contentType)
          .headers(headers)
          .execute();
    } else {
      return new ConnectionBuilder()
          .post(uri)
          .body(body, contentType)
          .headers(headers)
          .execute();
    }
  }

  private static DirectCallResponse handleResponse(Response response) {
    // Convert headers to map; OkHttp lower-cases the names, so look-ups ignore case
    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (Map.Entry<String, List<String>> entry : response.headers().toMultimap().entrySet()) {
      if (entry.getKey() != null) {
        // Only the first value of a repeated header is kept.
        headers.put(entry.getKey(), entry.getValue().get(0));
      }
    }

    if (response.isSuccessful()) {
      try {
        // The whole body is read into memory; a read error returns status -1, so the HTTP code is
        // lost.
        return new DirectCallResponse(response.body().bytes(), headers, response.code(), null);
      } catch (IOException ex) {
        return withFailure("Failed to read the response: " + ex.getMessage());
      }
    } else {
      // A non-success response is closed without reading its body and carries OkHttp's status
      // message instead.
      response.close();
      return new DirectCallResponse(null, headers, response.code(), response.message());
    }
  }

  private static DirectCallResponse withFailure(String message) {
    Log.w(TAG, message);
    // Uses an empty header map rather than null, so callers can read headers without a null check.
    return new DirectCallResponse(null, new HashMap<String, String>(), -1, message);
  }

}
