package com.melvovel.aiqcore.utils;

import okhttp3.Response;

/**
 * WebUtils contains common functions which are needed when dealing with http communication.
 */
@SuppressWarnings("unused")
public final class WebUtils {

    /**
     * Character encoding used for incoming and outgoing communication.
     */
    public static final String CHARSET = "UTF-8";

    /**
     * Default HTTP port number.
     */
    public static final int HTTP_PORT = 80;

    /**
     * Default HTTPS port number.
     */
    public static final int HTTPS_PORT = 443;

    // HTTP Methods
    /**
     * HTTP method GET identifier.
     */
    public static final String HTTP_METHOD_GET = "GET";
    /**
     * HTTP method PUT identifier.
     */
    public static final String HTTP_METHOD_PUT = "PUT";
    /**
     * HTTP method POST identifier.
     */
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * HTTP method DELETE identifier.
     */
    public static final String HTTP_METHOD_DELETE = "DELETE";

    // HTTP Headers
    /**
     * HTTP Header Authorization identifier.
     */
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    /**
     * HTTP Header If Match identifier.
     */
    public static final String HTTP_HEADER_IF_MATCH = "If-Match";
    /**
     * HTTP Header If Modified since identifier.
     */
    public static final String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    /**
     * HTTP Header ETAG identifier.
     */
    public static final String HTTP_HEADER_E_TAG = "ETag";
    /**
     * HTTP Header Location identifier.
     */
    public static final String HTTP_HEADER_LOCATION = "Location";
    /**
     * HTTP Header Last Modified identifier.
     */
    public static final String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * HTTP Header AIQ Message ID identifier.
     */
    public static final String HTTP_HEADER_AIQ_MESSAGEID = "X-AIQ-MessageId";
    /**
     * HTTP Header AIQ Document Revision identifier.
     */
    public static final String HTTP_HEADER_AIQ_DOCREV = "X-AIQ-DocRev";
    /**
     * HTTP Header AIQ Launchable identifier.
     */
    public static final String HTTP_HEADER_AIQ_LAUNCHABLE = "X-AIQ-Launchable";
    /**
     * HTTP Header AIQ Expect Response identifier.
     */
    public static final String HTTP_HEADER_AIQ_EXPECTRESPONSE = "X-AIQ-Expect-Response";
    /**
     * HTTP Header AIQ Created identifier.
     */
    public static final String HTTP_HEADER_AIQ_CREATED = "X-AIQ-Created";
    /**
     * HTTP Header Slug identifier.
     */
    public static final String HTTP_HEADER_SLUG = "Slug";
    /**
     * HTTP Header Range identifier.
     */
    public static final String HTTP_HEADER_RANGE = "Range";
    /**
     * HTTP Header Accept Ranges identifier.
     */
    public static final String HTTP_HEADER_ACCEPT_RANGES = "Accept-Ranges";
    /**
     * HTTP Header Content Range identifier.
     */
    public static final String HTTP_HEADER_CONTENT_RANGE = "Content-Range";
    /**
     * HTTP Header Content Type identifier.
     */
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * HTTP Header Content Length identifier.
     */
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * HTTP Header Connection identifier.
     */
    public static final String HTTP_HEADER_CONNECTION = "Connection";
    /**
     * HTTP Header Server identifier.
     */
    public static final String HTTP_HEADER_SERVER = "Server";

    // HTTP Responses
    /**
     * HTTP 200 code, OK.
     */
    public static final int HTTP_CODE_OK = 200;
    /**
     * HTTP 201 code, Created.
     */
    public static final int HTTP_CODE_CREATED = 201;
    /**
     * HTTP 202 code, Accepted.
     */
    public static final int HTTP_CODE_ACCEPTED = 202;
    /**
     * HTTP 204 code, No content.
     */
    public static final int HTTP_CODE_NO_CONTENT = 204;
    /**
     * HTTP 206 code, Partial content.
     */
    public static final int HTTP_CODE_PARTIAL_CONTENT = 206;
    /**
     * HTTP 401 code, Unauthorized.
     */
    public static final int HTTP_CODE_UNAUTHORIZED = 401;
    /**
     * HTTP 403 code, Forbidden.
     */
    public static final int HTTP_CODE_FORBIDDEN = 403;
    /**
     * HTTP 404 code, Not found.
     */
    public static final int HTTP_CODE_NOT_FOUND = 404;
    /**
     * HTTP 405 code, Method not allowed.
     */
    public static final int HTTP_CODE_METHOD_NOT_ALLOWED = 405;
    /**
     * HTTP 409 code, Conflict.
     */
    public static final int HTTP_CODE_CONFLICT = 409;
    /**
     * HTTP 410 code, Gone.
     */
    public static final int HTTP_CODE_GONE = 410;
    /**
     * HTTP 412 code, Precondition failed.
     */
    public static final int HTTP_CODE_PRECONDITION_FAILED = 412;
    /**
     * HTTP 413 code, Payload too large.
     */
    public static final int HTTP_CODE_PAYLOAD_TOO_LARGE = 413;
    /**
     * HTTP 502 code, Bad gateway.
     */
    public static final int HTTP_CODE_BAD_GATEWAY = 502;
    /**
     * HTTP 503 code, Service unavailable.
     */
    public static final int HTTP_CODE_SERVICE_UNAVAILABLE = 503;

    // HTTP Content Types
    /**
     * Content type - JSON identifier.
     */
    public static final String HTTP_CONTENT_JSON = "application/json";
    /**
     * Content type - Text identifier.
     */
    public static final String HTTP_CONTENT_PLAIN_TEXT = "text/plain";
    /**
     * Content type - Binary identifier.
     */
    public static final String HTTP_CONTENT_OCTET_STREAM = "application/octet-stream";

    /**
     * Utility class constructor - cannot instantiate utility class.
     */
    private WebUtils() {
    }

    /**
     * Checks whether the provided response code is not 'success' (anything outside 200-299 would make this method return 'true').
     *
     * @param responseCode The response code to check.
     * @return <code>true</code> - if the response code is other than 200-299, <code>false</code> - otherwise.
     */
    public static boolean isNotSuccess(final int responseCode) {
        return !isSuccess(responseCode);
    }

    /**
     * Checks whether the provided response code is 'success' (anything within 200-299 would make this method return 'true').
     *
     * @param responseCode The response code to check.
     * @return <code>true</code> - if the response code is within 200-299, <code>false</code> - otherwise.
     */
    public static boolean isSuccess(final int responseCode) {
        // The range is 200 to 299 inclusive: the upper bound is HTTP_CODE_OK + 100, which is 300
        // and excluded.
        return ((responseCode >= HTTP_CODE_OK) && (responseCode < (HTTP_CODE_OK + 100)));
    }

    /**
     * Gets revision from a response fetched from okhttp. Converts ETag header value to a long.
     *
     * @param response The response from backend, must not be <code>null</code>.
     * @return The ETag if it exists and is a number, <code>-1</code> - otherwise.
     */
    public static long getRevision(final Response response) {
        // Returns null when the header is absent; -1 is returned for that case and for any
        // non-numeric value.
        String eTag = response.header(HTTP_HEADER_E_TAG);
        if (eTag == null) {
            return -1L;
        }

        try {
            // Long.valueOf accepts a leading sign, so an ETag of "\"-5\"" returns -5,
            // indistinguishable from a real revision that is negative.
            return Long.valueOf(unquote(eTag));
        } catch (final NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Strips the quotes from an ETag, which should result in a string with revision.
     *
     * @param eTag ETag to given header.
     * @return The stripped ETag.
     */
    private static String unquote(final String eTag) {
        // Removes every double quote, not just the outer pair, so a weak ETag W/"12" becomes W/12
        // and fails to parse.
        return (eTag != null) ? eTag.replace("\"", "") : null;
    }
}
