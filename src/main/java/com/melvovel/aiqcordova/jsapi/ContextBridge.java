package com.melvovel.aiqcordova.jsapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.context.BackendContextDocument;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.google.gson.JsonElement;

import java.util.List;

/**
 * Bridge handling the Context JavaScript API namespace.
 */
public final class ContextBridge extends Bridge {

    private static final String TAG = ContextBridge.class.getSimpleName();

    public static final String JS_NAMESPACE = "Context";

    public static final String APPLICATION_KEY_NOT_SPECIFIED = "Application key not specified";
    public static final String CONTEXT_NOT_FOUND = "Context not found";

    public ContextBridge(WebViewController controller, String solution) {
        super(controller, solution);
    }

    /**
     * Request a local context parameter: the value the application set under the key.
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
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                String value = localContext().getString(WebViewController.getCurrentApplicationId() + "/" + key, null);
                if (value == null) {
                    setFailureResponse(CONTEXT_NOT_FOUND, new AiqError(AiqError.NameNotFoundError));
                    return false;
                }
                setResponse(value);
                return true;
            }
        });
    }

    /**
     * Request a global context parameter: the entry of that name in the backend context.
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
                    setFailureResponse("Name not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                List<Document> documents = new DocumentManagerImpl(controller.getContext()).get()
                        .byType(BackendContextDocument.DOCUMENT_TYPE).fromSolution("_global").withStatus(SyncStatus.NOT_DELETED).fetch();
                JsonElement value = documents.isEmpty() ? null : documents.get(0).getContent().get(name);
                if (value == null) {
                    setFailureResponse(CONTEXT_NOT_FOUND, new AiqError(AiqError.NameNotFoundError));
                    return false;
                }
                setResponse(value.toString());
                return true;
            }
        });
    }

    /**
     * Request setting a local context parameter, kept for the application on this device.
     *
     * @param key       The key of the context parameter to set.
     * @param value     The new value.
     * @param success   The callback function called when a successful response was received.
     * @param failure   The callback function called when an unknown error occurred.
     * @param incorrect The callback function called when an incorrect request was done.
     */
    @JavascriptInterface
    public void setLocal(final String key, final String value, final String success, final String failure, final String incorrect) {
        Log.d(TAG, "setLocal called [key, success, failure, error]: [" + key + ", " + success + ", " + failure + ", " + incorrect + "]");
        beginAsync(new BridgeRunnable("setLocal", success, failure, incorrect) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(key)) {
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                localContext().edit().putString(WebViewController.getCurrentApplicationId() + "/" + key, value).apply();
                return true;
            }
        });
    }

    /**
     * Local context of the signed-in account, keyed by application id and key.
     */
    private SharedPreferences localContext() {
        return controller.getContext().getSharedPreferences("local_context_" + AiqAccountManagerImpl.getInstance().getAccount().getHashCode(),
                Context.MODE_PRIVATE);
    }
}
