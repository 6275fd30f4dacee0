/*
 * Shows launchables as draggable cards in a grid and lets a pull on the SwipeRefreshLayout request
 * a sync. The lifecycle order matters: onAttach stores the context and the host listeners;
 * onCreate uses that context to register a local receiver for "sync-finished" broadcasts and to
 * fetch the sync manager; onViewCreated wires the RecyclerView, the card adapter and an
 * ItemTouchHelper; onDestroy unregisters the receiver and destroys the adapter. The adapter calls
 * back into this fragment on add, remove and click, and those calls are forwarded to the host's
 * listeners. The refresh listener and the receiver share mIsRefreshing and the spinner state, so
 * each user pull is paired with its result message.
 */
package com.melvovel.aiqui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqcore.sync.SyncAdapter;
import com.melvovel.aiqcore.sync.SyncManager;
import com.melvovel.aiqcore.sync.SyncManagerImpl;
import com.melvovel.aiqui.R;
import com.melvovel.aiqui.adapters.LaunchableAdapterCallbacks;
import com.melvovel.aiqui.adapters.LaunchableCardAdapter;
import com.melvovel.aiqui.adapters.LaunchableCardViewHolderFactory;
import com.melvovel.aiqui.adapters.LaunchableViewHolderFactory;
import com.melvovel.aiqui.utils.LaunchableSpanSizeLookup;
import com.melvovel.aiqui.utils.LaunchableTouchHelperCallback;

public final class LaunchableFragment extends Fragment
        implements LaunchableAdapterCallbacks
{
    /**
     * Shared by every instance of the fragment. A factory set through
     * setLaunchableViewHolderFactory before onViewCreated is used for new adapters; otherwise a
     * card factory is created on first use.
     */
    private static LaunchableViewHolderFactory mLaunchableViewHolderFactory;

    private LaunchableUpdatesListener mLaunchableUpdatesListener;
    private InteractionListener mInteractionListener;
    private final SwipeRefreshListener mSwipeRefreshListener = new SwipeRefreshListener();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SyncFinishedReceiver mSyncFinishedReceiver;
    /**
     * True from a pull that requested a sync until any sync-finished broadcast arrives; while it
     * is set, further pulls do nothing.
     */
    private boolean mIsRefreshing;
    private RecyclerView mRecyclerView;
    private LaunchableCardAdapter mLaunchableCardAdapter;
    private Context mContext;
    /**
     * Makes onFirstLaunchableAdded fire once for each stretch in which the list is non-empty; it
     * is reset when the adapter count drops to zero.
     */
    private boolean mHasCalledOnFirstLaunchableAdded = false;
    private SyncManager mSyncManager;

    public LaunchableFragment()
    {
        // Required empty public constructor
    }

    /**
     * The listener is kept only in a field; an instance recreated by the framework through the
     * empty constructor takes it from its host in onAttach.
     */
    public static LaunchableFragment newInstance(final LaunchableUpdatesListener listener)
    {
        final LaunchableFragment fragment = new LaunchableFragment();
        fragment.mLaunchableUpdatesListener = listener;
        return fragment;
    }

    public int numberOfLaunchablesShowing()
    {
        // Reads the adapter created in onViewCreated, so it needs the view to exist.
        return mLaunchableCardAdapter.getItemCount();
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        mContext = context;
        try
        {
            // The host must implement InteractionListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mInteractionListener = (InteractionListener) context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement InteractionListener");
        }
        // A listener passed to newInstance takes precedence. Otherwise the host is used if it
        // implements the interface, and the field may stay null, which onLaunchableAdded
        // tolerates.
        if (mLaunchableUpdatesListener == null && context instanceof LaunchableUpdatesListener)
        {
            mLaunchableUpdatesListener = (LaunchableUpdatesListener) context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSyncFinishedReceiver = new SyncFinishedReceiver();
        // Uses the context stored in onAttach, which runs before onCreate. The registration lasts
        // until onDestroy, so syncs that finish while the view is rebuilt still clear
        // mIsRefreshing.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mSyncFinishedReceiver,
                                                                     new IntentFilter("sync-finished"));
        mSyncManager = SyncManagerImpl.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_launchable, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_launchable_recycler_view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_launchable_swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Paired with the registration in onCreate; mContext is still set here because onDetach
        // runs after onDestroy.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSyncFinishedReceiver);
        mLaunchableCardAdapter.destroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mInteractionListener = null;
        mContext = null;
    }

    @Override
    public void onLaunchableAdded()
    {
        // Example: adding three items in a row calls the listener only for the first; removing all
        // three and adding one calls it again.
        if (!mHasCalledOnFirstLaunchableAdded && mLaunchableUpdatesListener != null)
        {
            mLaunchableUpdatesListener.onFirstLaunchableAdded();
            mHasCalledOnFirstLaunchableAdded = true;
        }
    }

    @Override
    public void onLaunchableRemoved()
    {
        // The count is checked after the removal, so only emptying the list re-arms the
        // first-added notice.
        if (mLaunchableCardAdapter.getItemCount() == 0)
        {
            mHasCalledOnFirstLaunchableAdded = false;
        }
    }

    @Override
    public void onLaunchableClick(final int position)
    {
        // The adapter position of the clicked card is resolved to its Launchable and handed to the
        // host to start it.
        mInteractionListener.startLaunchable(mLaunchableCardAdapter.getItem(position));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        // The grid has SPAN_COUNT columns. The lookup gives every card the same span, so a whole
        // number of cards fills each row.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, LaunchableSpanSizeLookup.SPAN_COUNT);
        gridLayoutManager.setSpanSizeLookup(new LaunchableSpanSizeLookup(mContext));

        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The fragment is passed as the adapter's callbacks, which route to onLaunchableAdded,
        // onLaunchableRemoved and onLaunchableClick.
        mLaunchableCardAdapter = new LaunchableCardAdapter(getLaunchableViewHolderFactory(), this, mRecyclerView,
                                                           mContext);
        mRecyclerView.setAdapter(mLaunchableCardAdapter);

        // The adapter also acts as the drag target and receives each item move from the touch
        // helper.
        final LaunchableTouchHelperCallback callback = new LaunchableTouchHelperCallback(mLaunchableCardAdapter);
        final ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(mRecyclerView);
    }

    public static void setLaunchableViewHolderFactory(LaunchableViewHolderFactory launchableViewHolderFactory)
    {
        mLaunchableViewHolderFactory = launchableViewHolderFactory;
    }

    private LaunchableViewHolderFactory getLaunchableViewHolderFactory()
    {
        if (mLaunchableViewHolderFactory == null)
        {
            mLaunchableViewHolderFactory = new LaunchableCardViewHolderFactory();
        }
        return mLaunchableViewHolderFactory;
    }

    public interface InteractionListener
    {
        void startLaunchable(final Launchable launchable);
    }

    public interface LaunchableUpdatesListener
    {
        void onFirstLaunchableAdded();
    }

    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            // A pull while a refresh of ours or any sync is running is ignored, and the spinner
            // stays up until the sync-finished broadcast hides it.
            if (!mIsRefreshing && !mSyncManager.isSynchronizing())
            {
                if (mSyncManager.canSync())
                {
                    mIsRefreshing = true;
                    mSyncManager.requestSync();
                }
                else
                {
                    // When syncing is not possible, the spinner started by the pull is hidden at
                    // once and a short message explains it.
                    mSwipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(mSwipeRefreshLayout, R.string.cannot_synchronize,
                                  Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

    private final class SyncFinishedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Any finished sync ends a pull's wait, also one whose spinner went with a rebuilt view;
            // only syncs shown by the spinner produce a message, so background syncs stay silent.
            mIsRefreshing = false;
            if (mSwipeRefreshLayout.isRefreshing())
            {
                mSwipeRefreshLayout.setRefreshing(false);

                String messageToDisplay;
                // A broadcast without a result extra is treated as a success.
                switch (intent.getIntExtra("result", SyncAdapter.RESULT_SUCCESS))
                {
                    case SyncAdapter.RESULT_FAILURE_TEMPORARY:
                        messageToDisplay = context.getString(R.string.synchronization_failed_temp);
                        break;
                    case SyncAdapter.RESULT_FAILURE_PERMANENT:
                        messageToDisplay = context.getString(R.string.synchronization_failed_perm);
                        break;
                    default:
                        messageToDisplay = context.getString(R.string.synchronization_complete);
                }
                Snackbar.make(mSwipeRefreshLayout, messageToDisplay, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
