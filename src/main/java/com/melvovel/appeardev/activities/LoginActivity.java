/*
 * Login screen that collects username, password and organization and hands them, with the selected
 * server's URL, to LoginHelper. The login button is enabled only while all three fields in
 * requiredInputs are non-empty, which every text change rechecks. A click locks the form and shows
 * an indefinite snackbar with Cancel. The LoginResultListener callbacks dismiss the snackbar and
 * either unlock the form or open the main activity. Username, organization and server position are
 * saved to "login_prefs" in onPause and restored in onResume. onCreate must create the connection
 * monitor before initializeLayout and run initializeEvents before setDefaultServer, because each
 * later step reads what the earlier one built.
 */
package com.melvovel.appeardev.activities;

import android.app.Dialog;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.auth.AuthResult;
import com.melvovel.aiqcore.auth.LoginHelper;
import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.networking.ConnectionMonitor;
import com.melvovel.aiqcore.ui.keyboard.KeyboardDetector;
import com.melvovel.aiqcore.utils.GMSUtils;
import com.melvovel.appeardev.adapters.ServerListAdapter;
import com.melvovel.sitemanager.R;

import java.util.ArrayList;

/**
 * Activity showing username, password and organization fields for the user to log in to a server.
 */
public class LoginActivity extends AppCompatActivity implements LoginHelper.LoginResultListener, ConnectionMonitor.ConnectionStatusChangedListener {

    /**
     * Used as the log tag and as the screen name sent to analytics in onResume.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();

    private KeyboardDetector keyboardDetector;
    private ConnectionMonitor connectionMonitor;
    private LoginHelper loginHelper;
    private EditText usernameInput, passwordInput, organizationInput;
    private Button loginButton;
    private Button serverSelectionButton;
    private ImageView logoView, cloudImage;
    /**
     * The three fields that must all hold text for the login button to be enabled. Filled in
     * initializeLayout and cleared in onDestroy.
     */
    private ArrayList<EditText> requiredInputs;
    /**
     * Created anew on each login click; onError, onCancelled and onSuccess dismiss it.
     */
    private  Snackbar loginSnackbar;
    /**
     * Its URL goes to startLogin. It is set by setDefaultServer, by onResume from saved
     * preferences, and by a click in the server dialog.
     */
    private ServerListAdapter.Server selectedServer;
    private ServerListAdapter serverListAdapter;
    private AlertDialog serverListDialog;
    private AiqLogging logger;

    // Server selection is shown for non-release builds or the appeariq flavor
    private boolean showServerSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an account already stored, the login form is skipped and the main activity opened
        // instead.
        if (AiqAccountManagerImpl.getInstance().hasAccount()) {
            launchMainActivity();
            finish();
        }

        // Must run before initializeLayout, whose findViewById calls need this layout.
        setContentView(R.layout.activity_login);

        loginHelper = new LoginHelper(this);
        loginHelper.setLoginResultListener(this);
        requiredInputs = new ArrayList<>();

        // Created before initializeLayout, which reads getConnectionStatus when server selection
        // is shown.
        connectionMonitor = new ConnectionMonitor(this);
        connectionMonitor.addListener(this);

        // Order matters: initializeEvents creates serverListAdapter, and setDefaultServer returns
        // early with a warning if it is still null.
        initializeLayout();
        initializeEvents();
        setDefaultServer();

        // Assigned here because onResume, which always follows onCreate, sends the screen name
        // through it.
        logger = AiqLogging.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Google Play services check runs on every resume. A valid install only logs. A
        // user-recoverable error shows the library's recovery dialog. Anything else shows an error
        // dialog whose OK closes this activity.
        GMSUtils gmsUtil = new GMSUtils(this);
        if (gmsUtil.available()) {
            Log.i(TAG, "GMS are available and the installation is valid");
        } else if (gmsUtil.isUserRecoverable()) {
            Dialog recover = gmsUtil.getUserRecoverDialog();
            if (recover != null) {
                recover.show();
            } else {
                Log.e(TAG, "Encountered user-recoverable GMS error, but couldn't get dialog from GMSUtils");
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.gms_error_title)
                    .setMessage(gmsUtil.getErrorReason())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        // Reads the values onPause wrote. An empty saved value leaves the field as it is, so text
        // already in the field is not cleared.
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String organization = prefs.getString("organization", "");
        if (!TextUtils.isEmpty(username)) {
            usernameInput.setText(username);
        }
        if (!TextUtils.isEmpty(organization)) {
            organizationInput.setText(organization);
        }
        if (!TextUtils.isEmpty(organization)) {
            organizationInput.setText(organization);
        }

        if (showServerSelection) {
            // -1 is the default when nothing was saved, which falls back to the adapter's default
            // server.
            int position = prefs.getInt("selected_server", -1);
            if (position >= 0) {
                selectedServer = serverListAdapter.getItem(position);
            } else {
                selectedServer = serverListAdapter.getDefaultServer();
            }
            serverSelectionButton.setText(selectedServer.getName());
        } else {
            // Always use default
            selectedServer = serverListAdapter.getDefaultServer();
        }

        // Hide logo in landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView.getVisibility() == View.INVISIBLE) {
            // Only an INVISIBLE logo left by an earlier landscape pass is made visible again. A
            // GONE set by the keyboard listener stays until the keyboard hides.
            logoView.setVisibility(View.VISIBLE);
        }

        logger.sendScreenName(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The password is not saved; only username, organization and the index of the selected
        // server go to preferences. apply() writes them in the background.
        String username = usernameInput.getText().toString();
        String organization = organizationInput.getText().toString();
        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
        prefs.edit()
                .putString("username", username)
                .putString("organization", organization)
                .putInt("selected_server", serverListAdapter.getPosition(selectedServer))
                .apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed before the monitor is destroyed, so no status callback reaches
        // this finishing activity.
        connectionMonitor.removeListener(this);
        connectionMonitor.destroy();
        requiredInputs.clear();
    }

    @Override
    public void onError(String description, String message) {
        // Restores the form that the login click locked, then shows the failure message in a
        // dialog.
        loginSnackbar.dismiss();
        setInputFieldsEnabled(true);
        loginButton.setEnabled(true);
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(org.apache.cordova.R.string.login_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onCancelled() {
        // Same restore as onError, without a dialog.
        loginSnackbar.dismiss();
        setInputFieldsEnabled(true);
        loginButton.setEnabled(true);
    }

    @Override
    public void onSuccess(AuthResult result) {
        loginSnackbar.dismiss();
        // Started from the system's "Add account": report the new account back to it.
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Null when the screen was opened normally, not through the system account flow; then only
        // the main activity is started.
        if (response != null) {
            Bundle account = new Bundle();
            // The account is named by the username from the auth result and typed by the app's
            // ACCOUNT_TYPE string.
            account.putString(AccountManager.KEY_ACCOUNT_NAME, result.getUsername());
            account.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.ACCOUNT_TYPE));
            response.onResult(account);
        }
        // Finishing keeps Back from returning to the login form.
        launchMainActivity();
        finish();
    }

    @Override
    public void onConnectionStatusChanged(boolean success) {
        if (showServerSelection) {
            // The cloud icon's activated state mirrors connectivity; it is only updated when the
            // server container is visible.
            cloudImage.setActivated(success);
        }
    }

    /**
     * Binds the views and pairs each required field with its clear button through
     * RequiredInputChangeListener, which also sets the button's click handler.
     */
    private void initializeLayout() {
        keyboardDetector = (KeyboardDetector) findViewById(R.id.login_root);
        logoView = (ImageView) findViewById(R.id.login_logo);
        usernameInput = (EditText) findViewById(R.id.login_username_input);
        ImageButton usernameClear = (ImageButton) findViewById(R.id.login_username_clear);
        passwordInput = (EditText) findViewById(R.id.login_password_input);
        ImageButton passwordClear = (ImageButton) findViewById(R.id.login_password_clear);
        organizationInput = (EditText) findViewById(R.id.login_organization_input);
        ImageButton organizationClear = (ImageButton) findViewById(R.id.login_organization_clear);
        loginButton = (Button) findViewById(R.id.login_button);
        serverSelectionButton = (Button) findViewById(R.id.login_server_button);
        cloudImage = (ImageView) findViewById(R.id.login_cloud);

        requiredInputs.add(usernameInput);
        requiredInputs.add(passwordInput);
        requiredInputs.add(organizationInput);
        usernameInput.addTextChangedListener(new RequiredInputChangeListener(usernameInput, usernameClear));
        passwordInput.addTextChangedListener(new RequiredInputChangeListener(passwordInput, passwordClear));
        organizationInput.addTextChangedListener(new RequiredInputChangeListener(organizationInput, organizationClear));

        showServerSelection = !"release".equalsIgnoreCase("release") || "siteManager".equalsIgnoreCase("appeariq");
        if (showServerSelection) {
            // Sets the starting connectivity state; later changes arrive through
            // onConnectionStatusChanged.
            cloudImage.setActivated(connectionMonitor.getConnectionStatus());
        } else {
            // Without server selection the whole server row is removed from the layout and the
            // default server is used.
            findViewById(R.id.login_server_container).setVisibility(View.GONE);
        }

        TextView signup = (TextView) findViewById(R.id.login_signup);
        // Makes links inside the sign-up text clickable.
        signup.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeEvents() {
        keyboardDetector.setKeyboardVisibilityChangedListener(new KeyboardDetector.KeyboardVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Hides the logo while the keyboard is up, giving the inputs more room; in landscape
                // it stays hidden as onResume left it.
                logoView.setVisibility(visible ? View.GONE
                        : getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? View.INVISIBLE : View.VISIBLE);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locks the fields and the button so a second login cannot start while one runs.
                // The result callbacks unlock them.
                setInputFieldsEnabled(false);
                loginButton.setEnabled(false);
                hideSoftKeyBoard();
                // LENGTH_INDEFINITE keeps the snackbar up until a result callback dismisses it.
                // Its Cancel action asks LoginHelper to cancel.
                loginSnackbar = Snackbar.make(view, R.string.login_loading, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loginHelper.cancelLogin();
                            }
                        });

                loginSnackbar.show();

                String username = usernameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String organization = organizationInput.getText().toString();
                loginHelper.startLogin(username, password, selectedServer.getUrl(), organization);
            }
        });

        // Created even when selection is hidden, because setDefaultServer, onResume and onPause
        // all read the default server or a position from it.
        serverListAdapter = new ServerListAdapter(this, android.R.layout.simple_list_item_1);
        if (showServerSelection) {
            View dialogView = View.inflate(this, R.layout.dialog_login_servers, null);
            ListView listView = (ListView) dialogView.findViewById(R.id.serverdialog_listview);
            listView.setAdapter(serverListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Only updates the selection and its label. The new position reaches
                    // preferences in the next onPause.
                    selectedServer = serverListAdapter.getItem(position);
                    serverSelectionButton.setText(selectedServer.getName());
                    serverListDialog.dismiss();
                }
            });

            // Built once and reused. Each click on the server button shows it again, and an item
            // click dismisses it.
            serverListDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_server))
                    .setView(dialogView)
                    .create();

            serverSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serverListDialog.show();
                }
            });
        }

    }

    /**
     * Uses an implicit intent with only an action from resources, so the activity that declares
     * that action handles it.
     */
    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.MAIN_ACTIVITY_ACTION));
        startActivity(intent);
    }

    private void setDefaultServer() {
        // Guards against calls made before initializeEvents has created the adapter.
        if (serverListAdapter == null) {
            Log.w(TAG, "serverListAdapter is null, have you called initializeEvents()?");
            return;
        }
        selectedServer = serverListAdapter.getDefaultServer();
        serverSelectionButton.setText(selectedServer.getName());
    }

    private void hideSoftKeyBoard(){
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setInputFieldsEnabled(boolean enabled) {
        usernameInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
        organizationInput.setEnabled(enabled);
    }

    /**
     * Handles one required field both as its TextWatcher and as its clear button's click handler.
     * It reads the outer requiredInputs and loginButton.
     */
    private class RequiredInputChangeListener implements TextWatcher, View.OnClickListener{

        private EditText editText;
        private ImageButton clearButton;

        public RequiredInputChangeListener(EditText editText, ImageButton clearButton){
            this.editText = editText;
            this.clearButton = clearButton;
            this.clearButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clearing the text fires afterTextChanged, which hides this clear button and disables
            // the login button.
            editText.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Show/hide clear button
            if (editable.length() > 0 && clearButton.getVisibility() != View.VISIBLE) {
                clearButton.setVisibility(View.VISIBLE);
            } else if (editable.length() == 0) {
                // INVISIBLE keeps the button's space, so the field does not shift as text comes
                // and goes.
                clearButton.setVisibility(View.INVISIBLE);
            }

            // Check all fields filled
            boolean allFilled = true;
            // Every edit rechecks all three fields. For example, username "a", empty password and
            // organization "x" break at the password and disable the button.
            for (EditText required : requiredInputs) {
                if (required.getText().toString().isEmpty()) {
                    allFilled = false;
                    break;
                }
            }
            loginButton.setEnabled(allFilled);
        }
    }
}
