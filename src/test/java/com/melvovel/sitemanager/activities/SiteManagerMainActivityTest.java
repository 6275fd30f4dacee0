/*
 * Robolectric tests of the main screen, run against a local backend. Each test logs in, builds the
 * activity, runs one sync by hand and then polls the main looper with waitFor until the launchable
 * grid shows the expected cards, colours, progress or started intents. The AppTestSupport rule
 * gives every test a fresh backend and clears static state afterwards, so tests never see each
 * other's data. Through app.backend a test seeds documents and attachments before the sync fetches
 * them. Small helpers find the grid, read a card's name or colour, search the window for text and
 * act out a pull-to-refresh.
 */
package com.melvovel.sitemanager.activities;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.networking.AttachmentDownloaderImpl;
import com.melvovel.aiqcore.sync.notification.SyncEventBroadcaster;
import com.melvovel.aiqui.adapters.LaunchableCardAdapter;
import com.melvovel.aiqui.adapters.LaunchableViewHolderBase;
import com.melvovel.aiqui.utils.LaunchableTouchHelperCallback;
import com.melvovel.appeardev.activities.LoginActivity;
import com.melvovel.appeardev.activities.WebViewActivity;
import com.melvovel.sitemanager.R;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.melvovel.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, so the screenshot holds an image
 * rather than a blank bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SiteManagerMainActivityTest {
    /**
     * JUnit runs the rule's before and after around every test, so data a test puts on app.backend
     * is gone by the next one.
     */
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void afterLoginAndSyncShowsLaunchableCardThatOpensIt() throws Exception {
        // The account is stored before the activity is built, so the screen starts logged in but
        // with nothing synced yet.
        AppTestSupport.login();
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress_text).getVisibility());

        // The sync adapter runs on this thread, but the grid fills on later looper turns, which is
        // why the checks after it poll with waitFor.
        AppTestSupport.sync();
        RecyclerView grid = grid(activity);
        waitFor(() -> grid.getChildCount() == 1);
        View card = grid.getChildAt(0);
        assertEquals("Field Service", ((TextView) card.findViewById(R.id.launchable_card_name)).getText().toString());
        // The icon is loaded and the card coloured from it (teal without an icon).
        int teal = activity.getResources().getColor(R.color.appear_teal);
        // Polled rather than read once: the colour changes some looper turns after the card first
        // appears.
        waitFor(() -> ((ColorDrawable) card.findViewById(R.id.launchable_card_background).getBackground()).getColor() != teal);
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress_text).getVisibility());
        assertEquals("Demo User", activity.getSupportActionBar().getTitle());

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing; nothing is asserted on the PNG.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The click runs synchronously; Robolectric records the intent instead of starting
        // WebViewActivity, and getNextStartedActivity removes it from that record, giving null if
        // none was started.
        card.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry the launchable's document id and solution as stored on the backend:
        // document field-app in solution field-service.
        assertEquals("field-app", started.getStringExtra("applicationId"));
        assertEquals("field-service", started.getStringExtra("solution"));
    }

    /** The content is downloaded before the icon: the card is finished once the icon is in too. */
    @Test
    public void cardIsFinishedWhenIconArrivesAfterContent() throws Exception {
        AppTestSupport.login();
        // Counted down only once the grid has the content path, so the icon's download cannot
        // finish before the content has reached the screen.
        CountDownLatch contentShown = new CountDownLatch(1);
        // Holds the icon's download, as a slow answer would, until the screen has the content's event.
        AttachmentDownloaderImpl.getInstance().addAttachmentDownloadCallback(attachment -> {
            try {
                if ("icon".equals(attachment.getName())) {
                    // Waits 20 s at most and ignores the timeout result, so a latch that is never
                    // released only delays the icon; other attachments pass straight through.
                    contentShown.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        AppTestSupport.sync();
        RecyclerView grid = grid(activity);
        LaunchableCardAdapter adapter = (LaunchableCardAdapter) grid.getAdapter();
        // A non-empty content path on item 0 shows that the content's event has reached the
        // adapter; the child count makes sure the card exists too.
        waitFor(() -> grid.getChildCount() == 1 && !TextUtils.isEmpty(adapter.getItem(0).getContentPath()));
        contentShown.countDown();

        int teal = activity.getResources().getColor(R.color.appear_teal);
        // A card counts as finished when its progress bar is INVISIBLE (GONE would not match) and
        // its colour has left teal; a null holder would throw out of waitFor instead of being
        // retried.
        waitFor(() -> {
            LaunchableViewHolderBase card = (LaunchableViewHolderBase) grid.findViewHolderForAdapterPosition(0);
            return card.itemView.findViewById(R.id.launchable_card_progress).getVisibility() == View.INVISIBLE
                    && background(card) != teal;
        });
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("field-app", shadowOf(activity).getNextStartedActivity().getStringExtra("applicationId"));
    }

    @Test
    public void draggedOrderIsKeptAfterRecreation() throws Exception {
        AppTestSupport.login();
        addLaunchables("Site Log");
        ActivityController<SiteManagerMainActivity> controller =
                Robolectric.buildActivity(SiteManagerMainActivity.class).setup();
        AppTestSupport.sync();
        RecyclerView grid = grid(controller.get());
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Field Service", firstName(grid));

        // What the ItemTouchHelper does when a long-pressed card is dragged over the next one.
        new LaunchableTouchHelperCallback((LaunchableCardAdapter) grid.getAdapter()).onMove(grid,
                grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(1));
        // onMove is called directly and the order is read straight after it, so the adapter is
        // expected to swap its items synchronously.
        assertEquals("Site Log", firstName(grid));

        // recreate() replaces the activity and its views, so the grid is looked up again; the
        // dragged order must outlive the old adapter.
        controller.recreate();
        RecyclerView recreated = grid(controller.get());
        waitFor(() -> recreated.getAdapter().getItemCount() == 2);
        assertEquals("Site Log", firstName(recreated));
    }

    @Test
    public void progressHidesWhenFirstLaunchableArrivesAfterRecreation() throws Exception {
        AppTestSupport.login();
        ActivityController<SiteManagerMainActivity> controller =
                Robolectric.buildActivity(SiteManagerMainActivity.class).setup();
        // Rebuilt before the first sync, so the first launchable reaches the new instance, not the
        // one that first showed the progress text.
        controller.recreate();
        AppTestSupport.sync();
        RecyclerView grid = grid(controller.get());
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(View.GONE, controller.get().findViewById(R.id.main_progress_text).getVisibility());
    }

    @Test
    public void pullToRefreshRunsSyncAndShowsResult() throws Exception {
        AppTestSupport.login();
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        AppTestSupport.sync();
        Account account = AiqAccountManagerImpl.getInstance().getAccountFromManager();
        String authority = activity.getString(R.string.CONTENT_AUTHORITY);
        // ShadowContentResolver counts sync requests per account and authority without running
        // them; this count is the baseline for the three pulls below.
        int requests = ShadowContentResolver.getStatus(account, authority).syncRequests;

        pullDown(activity);
        waitFor(() -> ShadowContentResolver.getStatus(account, authority).syncRequests == requests + 1);
        // Robolectric never runs a requested sync, so the test runs it by hand before looking for
        // the completion text.
        AppTestSupport.sync();
        waitFor(() -> shows(activity, activity.getString(R.string.synchronization_complete)));

        // A pull whose view is rebuilt while its sync runs does not block the next pull.
        pullDown(activity);
        waitFor(() -> ShadowContentResolver.getStatus(account, authority).syncRequests == requests + 2);
        // commitNow detaches and re-attaches synchronously, tearing down and rebuilding the
        // fragment's view while the second pull's sync has not yet run.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        AppTestSupport.sync();
        // Only after that sync has run is the third pull expected to add its request, making the
        // baseline plus 3.
        pullDown(activity);
        waitFor(() -> ShadowContentResolver.getStatus(account, authority).syncRequests == requests + 3);
    }

    /** A card rebound from an item with an icon to one without, before the icon has loaded, keeps the default. */
    @Test
    public void reboundCardGetsNoIconOfItsEarlierItem() throws Exception {
        AppTestSupport.login();
        addLaunchables("Site Log");
        // Gives site-1 a content attachment copied from field-app but no icon, so only the Field
        // Service card has one; the copy throws NullPointerException if field-app has no content.
        app.backend.putAttachment("field-service", "site-1", "content", "application/zip",
                app.backend.attachment("field-service", "field-app", "content"));
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        AppTestSupport.sync();
        RecyclerView grid = grid(activity);
        LaunchableCardAdapter adapter = (LaunchableCardAdapter) grid.getAdapter();
        waitFor(() -> adapter.getItemCount() == 2 && grid.getChildCount() == 2);
        // Adapter order is not assumed: with Field Service at 1, withIcon is 1, holder is the card
        // at 0 and probe the card at 1.
        int withIcon = "Field Service".equals(adapter.getItem(0).getName()) ? 0 : 1;
        LaunchableViewHolderBase holder = (LaunchableViewHolderBase) grid.findViewHolderForAdapterPosition(1 - withIcon);
        LaunchableViewHolderBase probe = (LaunchableViewHolderBase) grid.findViewHolderForAdapterPosition(withIcon);

        // What the grid does when scrolling reuses a card quickly.
        adapter.onBindViewHolder(holder, withIcon);
        // Rebinding to the item without an icon at once, before the first bind's icon can load, is
        // the fast reuse under test.
        adapter.onBindViewHolder(holder, 1 - withIcon);
        // Icons load one after another: once the probe's icon has coloured it, the earlier load is over too.
        int teal = activity.getResources().getColor(R.color.appear_teal);
        // The probe is bound the same two ways but ends on the icon item, so its colour change
        // marks the point where earlier icon loads have run.
        adapter.onBindViewHolder(probe, 1 - withIcon);
        adapter.onBindViewHolder(probe, withIcon);
        waitFor(() -> background(probe) != teal);
        assertEquals(teal, background(holder));
    }

    @Test
    public void withNoLaunchablesShowsEmptyStateHelp() throws Exception {
        // Logs in through the screen's own fields as guest, a user expected to have no
        // launchables, instead of AppTestSupport.login().
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_input)).setText("guest");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("guest");
        ((EditText) login.findViewById(R.id.login_organization_input)).setText(AppTestSupport.ORG);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);

        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.main_empty_label).getVisibility());
        AppTestSupport.sync();
        // Checked right after sync() without waitFor, so the empty state must already be set by
        // the looper idle that sync() runs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_empty_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_empty_label).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_empty_description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress_bar).getVisibility());
    }

    /** A short screen: one row of cards shows, so the last card is not the grid's child at its position. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void downloadProgressReachesItsCardWhenScrolled() throws Exception {
        AppTestSupport.login();
        // With Field Service these make five launchables, site-1 to site-4 plus field-app.
        addLaunchables("Log A", "Log B", "Log C", "Log D");
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        AppTestSupport.sync();
        RecyclerView grid = grid(activity);
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // Only one row fits on this screen, so position 4 has no holder until the grid scrolls.
        grid.scrollToPosition(4);
        waitFor(() -> grid.findViewHolderForAdapterPosition(4) != null);
        assertEquals("site-4", ((LaunchableCardAdapter) grid.getAdapter()).getItem(4).getId());

        Intent progress = new Intent("attachment-download-progress");
        progress.putExtra("attachment-docid", "site-4");
        progress.putExtra("attachment-progress", 40);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(progress);
        // A condition that is already true makes waitFor idle the main looper once, which delivers
        // the queued local broadcast.
        waitFor(() -> true);
        // Fetched by adapter position after delivery; the card's child index in the grid is not 4
        // here.
        View card = grid.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(40, ((ProgressBar) card.findViewById(R.id.launchable_card_progress)).getProgress());
    }

    @Test
    public void unlistedLaunchableFailingOrRemovedIsIgnored() throws Exception {
        AppTestSupport.login();
        SiteManagerMainActivity activity = Robolectric.buildActivity(SiteManagerMainActivity.class).setup().get();
        // As the attachment downloader reports a launchable whose content failed before it was listed.
        new SyncEventBroadcaster(activity).sendMessage(8, "never-listed", "_launchable", "field-service", "content");
        new SyncEventBroadcaster(activity).sendMessage(2, "never-listed", "_launchable", "field-service");
        waitFor(() -> true);
        assertEquals(0, grid(activity).getAdapter().getItemCount());
    }

    /** Adds launchables "site-1".. to the backend, without attachments. */
    private void addLaunchables(String... names) {
        // Ids start at 1: names[0] becomes site-1, names[1] becomes site-2; each is a _launchable
        // in field-service with only a name, and an existing id is replaced.
        for (int i = 0; i < names.length; i++) {
            JsonObject content = new JsonObject();
            content.addProperty("name", names[i]);
            app.backend.putDocument("field-service", "site-" + (i + 1), "_launchable", content);
        }
    }

    private static RecyclerView grid(SiteManagerMainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.fragment_launchable_recycler_view);
    }

    /**
     * Reads the adapter's data, not the views, so it holds even before the grid lays out a change.
     */
    private static String firstName(RecyclerView grid) {
        return ((LaunchableCardAdapter) grid.getAdapter()).getItem(0).getName();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view in the window whose text contains the string, ignoring
     * case.
     */
    private static boolean shows(SiteManagerMainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Throws ClassCastException if the background is not a plain ColorDrawable.
     */
    private static int background(LaunchableViewHolderBase holder) {
        return ((ColorDrawable) holder.itemView.findViewById(R.id.launchable_card_background).getBackground()).getColor();
    }

    /** A finger pulling the grid down and letting go: the spinner shows and the layout asks for a refresh. */
    private static void pullDown(SiteManagerMainActivity activity) throws Exception {
        SwipeRefreshLayout view = (SwipeRefreshLayout) activity.findViewById(R.id.fragment_launchable_swipe_container);
        long time = SystemClock.uptimeMillis();
        // The finger goes down at y 50, moves to y 400 in 20-pixel steps with each event time
        // rising with y, then lifts; 350 pixels is meant to pass the refresh trigger.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(view.isRefreshing());
        // The layout tells its listener when the spinner's animation ends, which needs drawn frames
        // that this host does not render: do that part.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }
}
