/*
 * Exposes app info, the signed-in user, the session context and navigation-bar buttons to
 * JavaScript running in a WebView, through @JavascriptInterface methods. Apart from getInfo,
 * closeApp and setAppTitle, each method only logs on the calling thread. It wraps its work in a
 * BridgeRunnable handed to beginAsync, whose tryExecute returns true after setResponse or false
 * after setFailureResponse with an AiqError. The button methods forward to the NavigationBar given
 * at construction and turn a null or false result into an error message. Image paths pass through
 * imageIsPathPresent and imageIsPathValid, which resolve relative paths and write
 * absoluteImagePath into the properties before a button is built or updated.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.ui.navbar.NavigationBar;
import com.melvovel.aiqcordova.ui.navbar.NavigationBarButton;
import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.protocol.Document;
import com.melvovel.aiqcore.protocol.SyncStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge handling the Client JavaScript API namespace.
 */
public final class ClientBridge extends Bridge {

    /**
     * Entry of the backend context document that holds the user; getSession moves it under
     * USER_KEY instead of into the data object.
     */
    private static final String AIQ_USER_OBJECT_KEY = "com.melvovel.aiq.user";
    /**
     * Keys of the JSON object getSession returns: context entries not starting with an underscore
     * go under DATA_KEY and the user under USER_KEY.
     */
    private static final String DATA_KEY = "_data";
    private static final String USER_KEY = "_user";
    private static final String TAG = ClientBridge.class.getSimpleName();

    public static final String JS_NAMESPACE = "Client";

    public static final String BUTTON_NOT_FOUND = "Button not found";
    public static final String IMAGE_NOT_FOUND = "Resource not found";
    public static final String TOO_MANY_VISIBLE_BUTTONS = "Too many visible buttons";

    /**
     * Taken from the controller once in the constructor and used to open the document store in
     * getSession.
     */
    private final Context context;

    private final NavigationBar navigationBar;

    public ClientBridge(WebViewController controller, String solution, NavigationBar navigationBar) {
        super(controller, solution);
        this.navigationBar = navigationBar;
        context = controller.getContext();
    }

    @JavascriptInterface
    public String getInfo() {
        // Returned as a JSON string; if the package lookup or the put fails, the exception is
        // swallowed and the caller gets "{}" with no version.
        JSONObject info = new JSONObject();
        try {
            PackageInfo pInfo = controller.getContext().getPackageManager().getPackageInfo(controller.getContext().getPackageName(), 0);
            info.put("version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignore) {
        } catch (JSONException ignore) {
        }
        return info.toString();
    }

    @JavascriptInterface
    public void closeApp() {
        Log.d(TAG, "closeApp() called");

        controller.finish();
    }

    @JavascriptInterface
    public void setAppTitle(String title) {
        controller.trySetApplicationTitle(title);
    }

    @JavascriptInterface
    public void getCurrentUser(final String success, final String failure) {
        Log.d(TAG, "getCurrentUser [success, error]: [" + success + ", " + failure + "]");

        // tryExecute reads the account from the account manager singleton; with no signed-in
        // account it fails with a ContainerError rather than returning an empty object.
        beginAsync(new BridgeRunnable("getCurrentUser", success, null, failure) {
            @Override
            protected boolean tryExecute() throws Exception {
                AiqAccount user = AiqAccountManagerImpl.getInstance().getAccount();
                if (user != null) {
                    setResponse(user.asJSON().toString());
                    return true;
                } else {
                    setFailureResponse("No user is logged in", new AiqError(AiqError.ContainerError));
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void getSession(final String success, final String failure) {
        Log.d(TAG, "getSession [success, failure]: [" + success + ", " + failure + "]");

        beginAsync(new BridgeRunnable("getSession", success, failure, null) {
            @Override
            protected boolean tryExecute() throws Exception {
                DocumentManagerImpl documentManager = new DocumentManagerImpl(context);
                // Session data is read from the "_global" solution, not from this bridge's own
                // solution.
                String solution = "_global";

                // Only documents of type "_backendcontext" that are not deleted are considered.
                DocumentManagerImpl.DocumentsFilter filter =
                        documentManager.get().byType("_backendcontext")
                                .fromSolution(solution).withStatus(SyncStatus.NOT_DELETED);

                List<Document> result = filter.fetch();

                JsonObject response = new JsonObject();
                JsonObject data = new JsonObject();

                // Several matches are only logged; the loop below reads result.get(0) and ignores
                // the rest.
                if (result.size() > 1)
                    Log.w(TAG, "Found more than one _backendcontext document in solution " + solution);

                // With no context document the response holds only USER_KEY, taken from the
                // current account or an empty object, and has no DATA_KEY at all.
                if (result.isEmpty()) {
                    Log.w(TAG, "No _backendcontext found in solution " + solution);

                    AiqAccount aiqAccount = AiqAccountManagerImpl.getInstance().getAccount();
                    if (aiqAccount != null)
                        response.add(USER_KEY, aiqAccount.asJson());
                    else {
                        Log.e(TAG, "Couldn't get user info, account is null!");
                        response.add(USER_KEY, new JsonObject());
                    }
                } else {
                    // Example: content {"_id": "x", "com.melvovel.aiq.user": {"name": "a"},
                    // "lang": "en"} gives {"_user": {"name": "a"}, "_data": {"lang": "en"}}; keys
                    // starting with an underscore are dropped, the user entry moves under USER_KEY
                    // and every other entry goes into data.
                    for (Map.Entry<String, JsonElement> entry : result.get(0).getContent().entrySet()) {
                        if (entry.getKey().startsWith("_"))
                            continue;

                        if (entry.getKey().equals(AIQ_USER_OBJECT_KEY))
                            response.add(USER_KEY, entry.getValue());
                        else
                            data.add(entry.getKey(), entry.getValue());
                    }

                    // DATA_KEY is added even when every entry was skipped, giving an empty object;
                    // if the document has no user entry, USER_KEY is absent from the response.
                    response.add(DATA_KEY, data);
                }

                setResponse(response.toString());
                return true;
            }
        });
    }

    /**
     * Add a new button to the navigation bar.
     *
     * @param properties The button properties to add.
     */
    @JavascriptInterface
    public void addButton(final String properties, final String success, final String failure, final String failedWithIssues, final String onClickCallback) {
        Log.d(TAG, "addButton called [properties, success, failure, error, onClick]: [" + properties + ", " + success + ", " + failure + ", " + failedWithIssues + ", " + onClickCallback + "]");

        beginAsync(new BridgeRunnable("addButton", success, failure, failedWithIssues) {
            @Override
            protected boolean tryExecute() throws Exception {
                NavigationBarButton button;
                // A malformed properties string makes this constructor throw JSONException, which
                // leaves tryExecute as an exception rather than through setFailureResponse.
                JSONObject jsonProps = new JSONObject(properties);

                // Checks run in a fixed order and stop at the first failure: image given, image
                // file exists, onClick callback given, room in the bar. So with both image and
                // callback missing, the caller only hears "Image not specified".
                if (!imageIsPathPresent(jsonProps)) {
                    setFailureResponse("Image not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                // This also writes absoluteImagePath into jsonProps, before the
                // button is built from it.
                if (!imageIsPathValid(jsonProps)) {
                    setFailureResponse(IMAGE_NOT_FOUND, new AiqError(AiqError.ResourceNotFoundError));
                    return false;
                }

                // The button is built before the callback check, so a missing callback still fails
                // without anything being added to the bar.
                button = new NavigationBarButton(jsonProps);
                if (TextUtils.isEmpty(onClickCallback)) {
                    setFailureResponse("Action not specified", new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                button.setOnClick(onClickCallback);
                // A null return from the bar is reported as too many visible buttons; on success
                // the returned button, not the local one, is serialized back, so the caller sees
                // whatever the bar set on it.
                NavigationBarButton buttonWithId = navigationBar.addButton(button);
                if (buttonWithId == null) {
                    setFailureResponse(TOO_MANY_VISIBLE_BUTTONS, new AiqError(AiqError.InvalidArgumentError));
                    return false;
                }

                setResponse(buttonWithId.getButtonAsJson().toString());

                return true;
            }
        });
    }

    @JavascriptInterface
    public void updateButton(final String id, final String properties, final String success, final String failure, final String failedWithIssues) {
        Log.d(TAG, "updateButton called [id, properties, success, failure, error]: [" + id + ", " + properties + ", " + success + ", " + failure + ", " + failedWithIssues + "]");

        beginAsync(new BridgeRunnable("updateButton", success, failure, failedWithIssues) {

            @Override
            protected boolean tryExecute() throws Exception {
                // The try catches only NumberFormatException from Integer.parseInt: a null or
                // non-numeric id such as "abc" is reported as button not found with
                // IdNotFoundError.
                try {
                    // Resolve the image path to an absolute one.
                    JSONObject propertiesWithAbsoluteImagePath = new JSONObject(properties);
                    // Unlike in addButton, the image is optional here: with no image key or an
                    // empty value, the properties go to the bar without absoluteImagePath and
                    // without a file check.
                    if (imageIsPathPresent(propertiesWithAbsoluteImagePath)) {
                        if (!imageIsPathValid(propertiesWithAbsoluteImagePath)) {
                            setFailureResponse(IMAGE_NOT_FOUND, new AiqError(AiqError.ResourceNotFoundError));
                            return false;
                        }
                        propertiesWithAbsoluteImagePath.put("absoluteImagePath", getFixedImagePath(propertiesWithAbsoluteImagePath));
                    }

                    // A null result from the bar is always reported as too many visible buttons,
                    // whatever made the update return null.
                    NavigationBarButton updatedButton = navigationBar.updateButton(Integer.parseInt(id), propertiesWithAbsoluteImagePath);
                    if (updatedButton != null) {
                        setResponse(updatedButton.getButtonAsJson().toString());
                        return true;
                    }
                    else {
                        setFailureResponse(TOO_MANY_VISIBLE_BUTTONS, new AiqError(AiqError.InvalidArgumentError));
                        return false;
                    }

                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void deleteButton(final String id, final String success, final String failure, final String failedWithIssues) {
        Log.d(TAG, "deleteButton called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + failedWithIssues + "]");

        beginAsync(new BridgeRunnable("deleteButton", success, failure, failedWithIssues) {

            @Override
            protected boolean tryExecute() throws Exception {
                try {
                    // The empty response is set before the delete runs, so the outcome rests only
                    // on the boolean deleteButton returns; false takes the failure path with no
                    // message set by this code.
                    setResponse("");
                    return navigationBar.deleteButton(Integer.parseInt(id));
                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void getButton(final String id, final String success, final String failure, final String failedWithIssues) {
        Log.d(TAG, "getButton called [id, success, failure, error]: [" + id + ", " + success + ", " + failure + ", " + failedWithIssues + "]");

        beginAsync(new BridgeRunnable("getButton", success, failure, failedWithIssues) {

            @Override
            protected boolean tryExecute() throws Exception {
                try {
                    // A numeric id with no matching button and a non-numeric id give the same
                    // BUTTON_NOT_FOUND error with IdNotFoundError.
                    NavigationBarButton button = navigationBar.getButton(Integer.parseInt(id));
                    if (button != null) {
                        setResponse(button.getButtonAsJson().toString());
                        return true;
                    } else {
                        setFailureResponse(BUTTON_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                        return false;
                    }
                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, new AiqError(AiqError.IdNotFoundError));
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void getButtons(final String success, final String failure, final String failedWithIssues) {
        Log.d(TAG, "getButtons called [success, failure, error]: [" + success + ", " + failure + ", " + failedWithIssues + "]");

        beginAsync(new BridgeRunnable("getButtons", success, failure, failedWithIssues) {

            @Override
            protected boolean tryExecute() throws Exception {
                // SparseArrayCompat keeps its keys sorted, so walking by index with valueAt yields
                // buttons in ascending id order; an empty bar gives "[]".
                SparseArrayCompat<NavigationBarButton> buttons = navigationBar.getButtons();
                JSONArray buttonAsJsonArray = new JSONArray();
                for (int i = 0; i < buttons.size(); i++) {
                    buttonAsJsonArray.put(buttons.valueAt(i).getButtonAsJson());
                }
                setResponse(buttonAsJsonArray.toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void clean(final String success, final String failure, final String failedWithIssues) {
        Log.d(TAG, "clean called [success, failure, error]: [" + success + ", " + failure + ", " + failedWithIssues + "]");
        beginAsync(new BridgeRunnable("clean", success, failure, failedWithIssues) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Success is reported unconditionally; if clean throws, tryExecute is left before
                // the response is set.
                navigationBar.clean();
                setResponse("");
                return true;
            }
        });
    }

    /**
     * The key must exist and hold a non-empty string; getString would throw JSONException on a
     * missing key, so has is tested first.
     */
    private boolean imageIsPathPresent(final JSONObject button) throws JSONException {
        return button.has("image") && !TextUtils.isEmpty(button.getString("image"));
    }

    /**
     * Relative paths are resolved against the application base directory: "icons/a.png" becomes
     * "<base>/icons/a.png". Absolute paths are kept unchanged. Either way the result is written
     * back as absoluteImagePath. An empty string would throw at charAt(0), so callers check
     * emptiness first.
     */
    private String getFixedImagePath(final JSONObject button) throws JSONException {
        String pathToIcon = button.getString("image");
        if (pathToIcon.charAt(0) != File.separatorChar) {
            pathToIcon = controller.getApplicationBaseDirectory().getAbsolutePath() + File.separator + pathToIcon;
        }
        button.put("absoluteImagePath", pathToIcon);
        return pathToIcon;
    }

    /**
     * Returns false for an empty image or for a file that does not exist at the resolved path. A
     * missing image key throws JSONException from getString, so callers run imageIsPathPresent
     * first.
     */
    private boolean imageIsPathValid(JSONObject button) throws JSONException {
        boolean valid = true;
        if (TextUtils.isEmpty(button.getString("image"))) {
            valid = false;

        } else {
            // Side effect: this call also stores absoluteImagePath in the
            // button JSON.
            String pathToIcon = getFixedImagePath(button);

            // A missing file only logs a warning here; the callers turn false into IMAGE_NOT_FOUND
            // with ResourceNotFoundError.
            if (!(new File(pathToIcon).exists())) {
                valid = false;
                Log.w(TAG, "Could not find button icon [pathToIcon]: [" + pathToIcon + "]");
            }
        }
        return valid;
    }

}
