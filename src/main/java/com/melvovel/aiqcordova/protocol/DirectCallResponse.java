package com.melvovel.aiqcordova.protocol;

import java.util.Map;

/**
 * Result of a direct call. data is null on failures and non-success statuses. A status of -1 means
 * Direct reported the failure itself, not the server.
 */
public class DirectCallResponse {

  private final byte[] data;
  private final Map<String, String> headers;
  private final int status;
  private final String message;

  /**
   * Initializes <code>DirectCallResponse</code> class
   *
   * @param data    The response data returned
   * @param headers A string table mapping any headers the response returned with their
   *                corresponding values
   * @param status  The status code of the response of the HTTP call
   * @param message The status message of the HTTP call response if any
   */
  protected DirectCallResponse(byte[] data, Map<String, String> headers, int status, String message) {
    this.data = data;
    this.headers = headers;
    this.status = status;
    this.message = message;
  }

  public byte[] getData() {
    return this.data;
  }

  public Map<String, String> getHeaders() {
    return this.headers;
  }

  public int getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }
}
