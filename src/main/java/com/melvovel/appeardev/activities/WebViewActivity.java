/*
 * Hosts the web view fragment that shows a launched app's page, and adds up navigation,
 * page-defined navigation bar buttons in the options menu, forwarding of activity results and
 * runtime permission handling for Cordova plugins. createLaunchableIntent builds the intent whose
 * extras the fragment reads, and onCreate adds that fragment only on first creation. Menu items
 * are built from the controller's navigation bar and rebuilt whenever navigationBarButtonsUpdated
 * invalidates the menu; a selected item's id is mapped back to its button, whose onClick callback
 * is fired in the page through a javascript: URL. Missing permissions are either requested from
 * the system or, when a rationale should be shown, explained in a dialog that leads to the app
 * settings.
 */
package com.melvovel.appeardev.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovel.aiqcordova.ui.WebViewActivityBase;
import com.melvovel.aiqcordova.ui.WebViewFragment;
import com.melvovel.aiqcordova.ui.navbar.NavigationBar;
import com.melvovel.aiqcordova.ui.navbar.NavigationBarButton;
import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.protocol.Launchable;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.R;

public class WebViewActivity extends WebViewActivityBase {
    private static final String TAG = "WebViewActivity";
    /**
     * Set in onCreate and read in onResume, which the lifecycle always runs after onCreate, so it
     * is set by then.
     */
    private AiqLogging logger;

    @Override
    protected int getContentView() {
        // This layout must hold the container with id fragment_container, which onCreate fills and
        // getWebViewFragment looks up.
        return com.melvovel.sitemanager.R.layout.activity_webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment reads its arguments from this activity's intent, so the extras set in
        // createLaunchableIntent must be present when it starts. A recreated activity keeps the
        // restored fragment, whose controller resumes from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, WebViewFragment.newInstance(getIntent()))
                .commit();
        }

        logger = AiqLogging.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from another activity reports the screen again.
        logger.sendScreenName(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        switch (id) {
            case android.R.id.home:
                intent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP returns to the parent instance already in the task and
                // drops the activities above it, instead of stacking a new parent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);
                break;

            default:
                // A navigation bar button runs its onClick callback in the page.
                NavigationBarButton button = getNavigationBar().getButton(id);
                // Item ids are button ids (see onCreateOptionsMenu), so an id with no button is
                // not a page button and is left to the superclass.
                if (button == null) {
                    return super.onOptionsItemSelected(item);
                }
                // The callback name is quoted into a JavaScript call, e.g. onClick "save" loads
                // javascript:aiq._internal.fireCallback('save', '', true, false); into the page.
                getWebViewFragment().getController().invokeLoadUrl(
                    "javascript:aiq._internal.fireCallback('" + button.getOnClick() + "', '', true, false);");
                break;
        }

        // True marks the item as handled, so no other handler sees it.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The page's visible navigation bar buttons, keyed by their ids.
        SparseArrayCompat<NavigationBarButton> buttons = getNavigationBar().getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            NavigationBarButton button = buttons.valueAt(i);
            if (button.isVisible()) {
                // The button id becomes the item id so a click maps back to its button, and the
                // index i sets the order; hidden buttons are skipped but still use up their index.
                MenuItem item = menu.add(Menu.NONE, button.getId(), i, button.getLabel());
                // createFromPath gives null when the file can't be decoded, leaving the item with
                // a label but no icon.
                item.setIcon(Drawable.createFromPath(button.getAbsoluteImagePath()));
                // Inactive buttons still appear but can't be clicked.
                item.setEnabled(button.isActive());
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void navigationBarButtonsUpdated() {
        // Makes the system call onCreateOptionsMenu again, so the menu is rebuilt from the current
        // buttons.
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // WebViewController starts activities on this activity, so their results are handed on to
        // the fragment that holds it and from there to the bridges.
        getWebViewFragment().onActivityResult(requestCode, resultCode, intent);
    }

    private WebViewFragment getWebViewFragment() {
        // Null until the transaction in onCreate has run; the cast holds because only a
        // WebViewFragment is placed in this container.
        return (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private NavigationBar getNavigationBar() {
        // Looked up on each call, so it reflects the bar the page has set most recently.
        return getWebViewFragment().getController().getNavigationBar();
    }

    @Override
    public void endActivity() {
        finish();
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Nothing is asked when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain why the permission is needed and offer the app settings
                showRationaleForPermissions(permission);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // No request is made here, so no permission result callback follows for this request
            // code.
            Log.d(TAG, "We already have permission " + permission + ", no need to request again");
        }
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Missing permissions are split in two; e.g. with CAMERA granted, LOCATION denied before
        // (rationale shown) and CONTACTS never asked, the dialog names LOCATION and the system
        // request covers only CONTACTS.
        List<String> missingPermissions = new ArrayList<>(permissions.length);
        List<String> missingPermissionsWithRationale = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    missingPermissionsWithRationale.add(permission);
                } else {
                    missingPermissions.add(permission);
                }
            }
        }

        // The dialog does not request anything itself; it only offers the settings screen, and
        // both it and the system request can happen in one call.
        if (!missingPermissionsWithRationale.isEmpty()) {
            showRationaleForPermissions(missingPermissionsWithRationale.toArray(new String[missingPermissionsWithRationale.size()]));
        }

        if (!missingPermissions.isEmpty()) {
            Log.d(TAG, "Requesting permissions: " + missingPermissions);
            // The caller's request code is passed through so the result can be matched to it.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Packs the launchable's fields into the extras the fragment reads; "url" is resolved against
     * the given context by getPath.
     */
    public static Intent createLaunchableIntent(Context context, Launchable launchable) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("applicationId", launchable.getId());
        intent.putExtra("title", launchable.getName());
        intent.putExtra("solution", launchable.getSolution());
        intent.putExtra("mock", launchable.isMockModeEnabled());
        intent.putExtra("icon", launchable.getIconPath());

        intent.putExtra("url", launchable.getPath(context));
        return intent;
    }

    /**
     * The permission names fill the description's format placeholders in order; String.format
     * ignores any extra names.
     */
    private void showRationaleForPermissions(String... permissions) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.need_permission))
            .setMessage(String.format(getString(R.string.need_permission_description), (Object[]) permissions))
            .setPositiveButton(getString(R.string.allow_in_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToSettings();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false)
            .create()
            .show();
    }

    private void goToSettings() {
        // The "package:" URI points the system app details screen at this app, where the user can
        // grant the permission.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
