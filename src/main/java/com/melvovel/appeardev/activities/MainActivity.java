/*
 * Main screen shown after login. It hosts a LaunchableFragment in main_fragment and a
 * ToolbarHelper fragment that has no container. A download progress bar stays up until the
 * fragment reports its first launchable. A local "sync-finished" broadcast shows or hides help
 * views depending on whether the fragment shows any launchables. Both state flags survive
 * recreation through the instance state bundle and are reapplied in initializeLayout, so they must
 * be restored before it runs. Choosing a launchable logs an Intercom event and opens
 * WebViewActivity.
 */
package com.melvovel.appeardev.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqui.fragments.LaunchableFragment;
import com.melvovel.appeardev.fragments.ToolbarHelper;
import com.melvovel.sitemanager.R;

import io.intercom.android.sdk.Intercom;

/**
 * Main activity launched after a successful login by {@link LoginActivity}
 */
public class MainActivity extends AppCompatActivity implements LaunchableFragment.InteractionListener,
                                                               LaunchableFragment.LaunchableUpdatesListener {

    /**
     * Also the screen name sent to analytics on each resume.
     */
    protected static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Bundle keys for the two state flags saved in onSaveInstanceState.
     */
    private final String FIRST_LAUNCHABLE_ADDED = "first_launchable_added";
    private final String SHOW_NO_LAUNCHABLES_HELP = "no_launchables";

    protected ToolbarHelper toolbarHelper;

    private SyncFinishedReceiver syncFinishedReceiver;
    private LaunchableFragment launchableFragment;
    private AiqLogging logger;

    /**
     * Set once the first launchable arrives; while true the progress views stay hidden.
     */
    private boolean firstLaunchableAdded;
    /**
     * True while the no-launchables help views are shown.
     */
    private boolean noLaunchablesVisible;

    private TextView noLaunchablesLabel;
    private TextView noLaunchablesDescription;
    private ImageView noLaunchablesImage;
    private TextView downloadingTextView;
    private ProgressBar downloadingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (savedInstanceState != null){
            // Read before initializeLayout, which uses both flags to decide which views to show.
            firstLaunchableAdded = savedInstanceState.getBoolean(FIRST_LAUNCHABLE_ADDED);
            noLaunchablesVisible = savedInstanceState.getBoolean(SHOW_NO_LAUNCHABLES_HELP);
        }

        initializeLayout();

        // Get the ToolbarHelper fragment
        FragmentManager manager = getSupportFragmentManager();
        // Looks up by tag first so a recreated activity reuses the fragment the FragmentManager
        // restored instead of adding a second one.
        toolbarHelper = (ToolbarHelper) manager.findFragmentByTag("toolbar_helper");
        if (toolbarHelper == null) {
            toolbarHelper = new ToolbarHelper();
            getSupportFragmentManager().beginTransaction().add(toolbarHelper, "toolbar_helper").commit();
        }

        // Same reuse check for the launchable list, by its container id.
        launchableFragment = (LaunchableFragment) manager.findFragmentById(R.id.main_fragment);
        if (launchableFragment == null) {
            launchableFragment = LaunchableFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, launchableFragment).commit();
        }

        syncFinishedReceiver = new SyncFinishedReceiver();
        // Registered here and removed in onDestroy, so broadcasts are also handled while the
        // activity is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncFinishedReceiver, new IntentFilter("sync-finished"));

        logger = AiqLogging.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account title is refreshed on every resume.
        toolbarHelper.setAiqAccountTitle();
        logger.sendScreenName(TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_LAUNCHABLE_ADDED, firstLaunchableAdded);
        outState.putBoolean(SHOW_NO_LAUNCHABLES_HELP, noLaunchablesVisible);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncFinishedReceiver);
    }

    /**
     * Implementation of {@link LaunchableFragment.InteractionListener}
     *
     * Tries to start the selected launchable by constructing a Intent using the {@link WebViewActivity#createLaunchableIntent(Context, Launchable)}
     *
     * @param launchable the chosen Launchable
     */
    @Override
    public void startLaunchable(Launchable launchable) {
        // The event name carries the launchable's name; a launchable named "Map" logs
        // "show-launchable-Map".
        Intercom.client().logEvent("show-launchable-" + launchable.getName());
        startActivity(WebViewActivity.createLaunchableIntent(this, launchable));
    }

    /**
     * Implementation of {@link LaunchableFragment.LaunchableUpdatesListener}
     *
     */
    @Override
    public void onFirstLaunchableAdded() {
        // Hides the progress views and the help views, and marks both states so recreation keeps
        // them hidden.
        firstLaunchableAdded = true;
        noLaunchablesVisible = false;
        downloadingProgressBar.setVisibility(View.GONE);
        downloadingTextView.setVisibility(View.GONE);
        hideNoLaunchablesHelp();
    }

    private void initializeLayout() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        downloadingProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        downloadingTextView = (TextView) findViewById(R.id.main_progress_text);
        // After recreation, keeps the progress views hidden once the first launchable has been
        // seen.
        if(firstLaunchableAdded) {
            downloadingProgressBar.setVisibility(View.GONE);
            downloadingTextView.setVisibility(View.GONE);
        }

        noLaunchablesImage = (ImageView)  findViewById(R.id.main_empty_image);
        noLaunchablesLabel = (TextView) findViewById(R.id.main_empty_label);
        noLaunchablesDescription = (TextView) findViewById(R.id.main_empty_description);
        // After recreation, shows the help again if it was visible before.
        if(noLaunchablesVisible){
            showNoLaunchablesHelp();
        }
    }

    /**
     * Calls onFirstLaunchableAdded to hide the download progress, which also hides the help views,
     * sets firstLaunchableAdded and clears noLaunchablesVisible; they are shown and set again just after.
     */
    private void showNoLaunchablesHelp(){
        onFirstLaunchableAdded();
        noLaunchablesVisible = true;
        noLaunchablesImage.setVisibility(View.VISIBLE);
        noLaunchablesLabel.setVisibility(View.VISIBLE);
        noLaunchablesDescription.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also removes the views from the layout.
     */
    private void hideNoLaunchablesHelp(){
        noLaunchablesImage.setVisibility(View.GONE);
        noLaunchablesLabel.setVisibility(View.GONE);
        noLaunchablesDescription.setVisibility(View.GONE);
    }

    /**
     * On each sync-finished broadcast, zero launchables showing brings up the help, which also
     * hides the progress. For example, 3 launchables with the help up hides it. 3 launchables with
     * the help already hidden changes nothing.
     */
    private class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(launchableFragment.numberOfLaunchablesShowing() == 0){
                noLaunchablesVisible = true;
                showNoLaunchablesHelp();
            } else if(noLaunchablesVisible){
                noLaunchablesVisible = false;
                hideNoLaunchablesHelp();
            }
        }
    }
}
