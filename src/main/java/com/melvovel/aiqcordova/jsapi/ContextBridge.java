package com.melvovel.aiqcordova.jsapi;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;

/**
 * Bridge handling the Context JavaScript API namespace.
 */
public final class ContextBridge extends Bridge {

    private static final String TAG = ContextBridge.class.getSimpleName();

    public static final String JS_NAMESPACE = "Context";

    public static final String APPLICATION_KEY_NOT_SPECIFIED = "Application key not specified";
    public static final String CONTEXT_NOT_FOUND = "Context not found";

    public ContextBridge(WebViewController controller, String namespace) {
        super(controller, namespace);
    }

    /**
     * Request a local context parameter. Only the key is checked; no value is returned.
     *
     * @param key       The key of the context parameter to get.
     * @param success   The callback function called when a successful response was received.
     * @param failure   The callback function called when an unknown error occurred.
     * @param incorrect The callback function called when an incorrect request was done.
     */
    @JavascriptInterface
    public void getLocal(final String key, final String success, final String failure, final String incorrect) {
        Log.d(TAG, "getLocal called [key, success, failure, error]: [" + key + ", " + success + ", " + failure + ", " + incorrect + "]");

        // The incorrect callback takes the third slot, so argument errors reach it and not
        // failure.
        beginAsync(new BridgeRunnable("getLocal", success, failure, incorrect) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(key)) {
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, new AiqError(4));
                    return false;
                }

                // Success gets no response value, because none is set.
                return true;
            }
        });
    }

    /**
     * Request a global context parameter. Only the name is checked; no value is returned.
     *
     * @param name      The name of the context parameter to get.
     * @param success   The callback function called when a successful response was received.
     * @param failure   The callback function called when an unknown error occurred.
     * @param incorrect The callback function called when an incorrect request was done.
     */
    @JavascriptInterface
    public void getGlobal(final String name, final String success, final String failure, final String incorrect) {
        Log.d(TAG, "getGlobal called [providerName, success, failure, error]: [" + name + ", " + success + ", " + failure + ", " + incorrect + "]");

        beginAsync(new BridgeRunnable("getGlobal", success, failure, incorrect) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(name)) {
                    setFailureResponse("Name not specified", new AiqError(4));
                    return false;
                }

                // A non-empty name always succeeds; there is no lookup.
                return true;
            }
        });
    }

    /**
     * Request setting a local context parameter. Only the key is checked; the value is not stored.
     *
     * @param key       The key of the context parameter to set.
     * @param value     The new value.
     * @param success   The callback function called when a successful response was received.
     * @param failure   The callback function called when an unknown error occurred.
     * @param incorrect The callback function called when an incorrect request was done.
     */
    @JavascriptInterface
    public void setLocal(final String key, final String value, final String success, final String failure, final String incorrect) {
        // The value argument is neither logged nor used.
        Log.d(TAG, "setLocal called [key, success, failure, error]: [" + key + ", " + success + ", " + failure + ", " + incorrect + "]");
        beginAsync(new BridgeRunnable("setLocal", success, failure, incorrect) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(key)) {
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, new AiqError(4));
                    return false;
                }

                // The value is discarded, so a later getLocal cannot see it.
                return true;
            }
        });
    }
}
