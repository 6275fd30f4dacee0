/*
 * Feeds a RecyclerView with launchables kept in a sorted list. It loads them from the launchable
 * manager when constructed and then keeps them current from local broadcasts. A sync-event
 * receiver adds or removes entries as launchable documents and their "content" attachments appear
 * or go away. A progress receiver pushes download progress to the matching card on screen. The
 * hash code of a launchable id serves as its item id, as its key in position lookup and as its key
 * for finding visible view holders. Receivers stay registered from construction until destroy() is
 * called.
 */
package com.melvovel.aiqui.adapters;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.melvovel.aiqcore.managers.LaunchableManagerImpl;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.melvovel.aiqui.utils.LaunchableTouchHelperCallback;
import com.melvovel.aiqui.utils.SortedLaunchableList;
import com.melvovel.aiqui.utils.SortedLaunchableListCallback;

import java.util.List;

public final class LaunchableCardAdapter
    extends RecyclerView.Adapter<LaunchableViewHolderBase>
    implements LaunchableTouchHelperCallback.LaunchableTouchHelperAdapter {
  private static final String TAG = LaunchableCardAdapter.class.getSimpleName();

  private final LaunchableAdapterCallbacks mAdapterCallbacks;
  private final Context mContext;
  private final LaunchableManagerImpl mLaunchableManager;
  private final SortedLaunchableListCallback mLaunchableListCallback;
  private final SortedLaunchableList mLaunchablesList;
  private final RecyclerView mRecyclerView;
  /**
   * One instance is registered for two actions, so a single unregister call in destroy() removes
   * both.
   */
  private final LaunchableProgressReceiver mLaunchableProgressReceiver =
      new LaunchableProgressReceiver();
  private final LaunchableSyncEventReceiver mLaunchableSyncEventReceiver =
      new LaunchableSyncEventReceiver();
  private final LaunchableViewHolderFactory mViewHolderFactory;
  private final LocalBroadcastManager mLocalBroadcastManager;

  public LaunchableCardAdapter(LaunchableViewHolderFactory viewHolderFactory,
      LaunchableAdapterCallbacks launchableAdapterCallbacks, RecyclerView recyclerView,
      Context context) {
    mViewHolderFactory = viewHolderFactory;
    mAdapterCallbacks = launchableAdapterCallbacks;
    mRecyclerView = recyclerView;
    mContext = context;

    // Stable ids let the receivers find on-screen holders by item id with findViewHolderForItemId.
    setHasStableIds(true);

    // Init list manager
    mLaunchableListCallback = new SortedLaunchableListCallback(this, context);
    // The callback is built with this adapter and handed to the list, and onItemMove also toggles
    // its sorting mode.
    mLaunchablesList = new SortedLaunchableList(Launchable.class, mLaunchableListCallback, context);

    // Setup listeners etc
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    // These registrations hold the adapter until destroy() unregisters them, so the owner must
    // call destroy() when done.
    mLocalBroadcastManager.registerReceiver(mLaunchableSyncEventReceiver,
        new IntentFilter("sync-event"));
    mLocalBroadcastManager.registerReceiver(mLaunchableProgressReceiver,
        new IntentFilter("attachment-download-enqueued"));
    mLocalBroadcastManager.registerReceiver(mLaunchableProgressReceiver,
        new IntentFilter("attachment-download-progress"));

    // Get launchables and add them to the list manager
    mLaunchableManager = new LaunchableManagerImpl(mContext);
    List<Launchable> launchables = mLaunchableManager.getAll();
    if (!launchables.isEmpty()) {
      for (Launchable launchable : launchables) {
        // Only downloaded launchables are listed at start. Others can appear later through
        // AttachmentAvailable or DocumentCreated events.
        if (launchable.isDownloaded()) {
          mLaunchablesList.add(launchable);
        }
      }
      // This fires once whenever the manager returned anything, even if none of the launchables
      // was downloaded and nothing was added.
      mAdapterCallbacks.onLaunchableAdded();
    }
  }

  public void clear() {
    // Only the list is emptied; the receivers stay registered.
    mLaunchablesList.clear();
  }

  public void destroy() {
    mLocalBroadcastManager.unregisterReceiver(mLaunchableSyncEventReceiver);
    mLocalBroadcastManager.unregisterReceiver(mLaunchableProgressReceiver);
  }

  public Launchable getItem(int position) {
    return mLaunchablesList.get(position);
  }

  @Override
  public int getItemCount() {
    return mLaunchablesList.size();
  }

  @Override
  public long getItemId(int position) {
    // The same hash appears in getPositionForId and in the receivers' docId.hashCode(), so a
    // broadcast's docId maps to this item id.
    return mLaunchablesList.get(position).getId().hashCode();
  }

  @Override
  public void onBindViewHolder(LaunchableViewHolderBase holder, int position) {
    final Launchable launchable = mLaunchablesList.get(position);
    holder.setTitle(launchable.getName());

    // A launchable that is not downloaded is bound as unfinished, with a visible progress bar, and
    // its icon is not loaded.
    if (launchable.isDownloaded()) {
      holder.setUpFor(launchable);
      holder.setAsFinished(true);
    } else {
      holder.setAsFinished(false);
    }
  }

  @Override
  public LaunchableViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
    // viewType is ignored, so every card comes from the same factory method.
    return mViewHolderFactory.createViewHolder(mContext, parent, mAdapterCallbacks);
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // The first manual move while automatic sorting is on switches to custom sorting and sets the
    // default custom order before any swap. Later moves only swap.
    if (!mLaunchableListCallback.isUsingCustomSorting()) {
      // We're moving items around manually, switch to the custom sorting
      mLaunchableListCallback.useCustomSorting(true);
      mLaunchablesList.setDefaultCustomSortOrder();
    }

    mLaunchablesList.swap(fromPosition, toPosition);
    // Always reports the move as done to the touch helper.
    return true;
  }

  /**
   * This is a linear scan comparing id hash codes. For example, with three items and none
   * matching, it returns RecyclerView.NO_POSITION (-1).
   */
  private int getPositionForId(long id) {
    int size = mLaunchablesList.size();
    for (int i = 0; i < size; i++) {
      if (mLaunchablesList.get(i).getId().hashCode() == id) {
        return i;
      }
    }
    return RecyclerView.NO_POSITION;
  }

  private LaunchableViewHolderBase getViewHolderForItemId(long id) {
    // Null when the item has no card on screen.
    return (LaunchableViewHolderBase) mRecyclerView.findViewHolderForItemId(id);
  }

  /**
   * Only the progress action is handled. "attachment-download-enqueued" is delivered here too but
   * matches no case, so it does nothing.
   */
  private final class LaunchableProgressReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String docId = intent.getStringExtra("attachment-docid");
      String action = intent.getAction();

      switch (action) {
        case "attachment-download-progress":
          // Progress is 0 when the extra is missing. Cards that are not on screen get nothing and
          // show the right state on their next bind.
          int progress = intent.getIntExtra("attachment-progress", 0);
          LaunchableViewHolderBase viewHolder = getViewHolderForItemId(docId.hashCode());
          if (viewHolder != null) {
            viewHolder.setProgress(progress);
          }
          break;
      }
    }
  }

  private final class LaunchableSyncEventReceiver extends BroadcastReceiver {
    @SuppressLint("SwitchIntDef")
    @Override
    public void onReceive(Context context, Intent intent) {
      final String docType = intent.getStringExtra("docType");
      // Broadcasts for any other docType are ignored.
      if (docType.equals("_launchable")) {
        final String docId = intent.getStringExtra("docId");
        final String solution = intent.getStringExtra("solution");
        final String attachmentName =
            intent.getStringExtra("attachmentName");
        // A missing eventType becomes -1, which matches no case.
        final int eventType = intent.getIntExtra("eventType", -1);

        switch (eventType) {
          // Launchable document added
          case SyncEvent.DocumentCreated:
            // The launchable is added whether or not it is downloaded, so onBindViewHolder may
            // show it as unfinished until its attachments arrive.
            final Launchable launchable = mLaunchableManager.get(docId, solution);
            if (launchable != null) {
              mLaunchablesList.add(launchable);
              mAdapterCallbacks.onLaunchableAdded();
            } else {
              Log.w(TAG, "Couldn't add launchable to adapter, got null from LaunchableManager "
                  + "[docId, solution]: [" + docId + ", " + solution + "]");
            }
            break;
          // Launchable document removed
          case SyncEvent.DocumentDeleted:
            // Deleting a document that is not listed changes nothing and fires no callback.
            final int position = getPositionForId(docId.hashCode());

            if (position != RecyclerView.NO_POSITION) {
              mLaunchablesList.removeItemAt(position);
              mAdapterCallbacks.onLaunchableRemoved();
            }

            break;
          // Attachment added
          case SyncEvent.AttachmentAvailable:
            // Only the "content" attachment decides whether a launchable is listed; other
            // attachments update a listed one, so its card is finished whichever arrives last.
            if ("content".equals(attachmentName)
                || getPositionForId(docId.hashCode()) != RecyclerView.NO_POSITION) {
              Launchable newLaunchable = mLaunchableManager.get(docId, solution);
              if (newLaunchable == null) {
                Log.e(TAG, "Fetched null launchable [docId, solution]: [" + docId + ", " + solution
                    + "]");
                // Returning here ends onReceive, the same as breaking out of the switch.
                return;
              }
              // The list is now showing the launchable, so any visible card is switched to its
              // finished state once all its attachments are downloaded.
              mLaunchablesList.add(newLaunchable);

              LaunchableViewHolderBase holder = getViewHolderForItemId(docId.hashCode());
              // Only a card on screen whose launchable is fully downloaded is switched here.
              // Otherwise the next bind decides its state.
              if (holder != null && newLaunchable.isDownloaded()) {
                holder.setUpFor(newLaunchable);
                holder.setAsFinished(true);
              }
            }
            break;
          // Attachment removed
          case SyncEvent.AttachmentUnavailable:
          case SyncEvent.AttachmentFailed:
            // Losing or failing any other attachment leaves the card listed.
            if ("content".equals(attachmentName)) {
              final int appearPosition = getPositionForId(docId.hashCode());

              if (appearPosition != RecyclerView.NO_POSITION) {
                mLaunchablesList.removeItemAt(appearPosition);
                mAdapterCallbacks.onLaunchableRemoved();
              }
            }
            break;
        }
      }
    }
  }
}
