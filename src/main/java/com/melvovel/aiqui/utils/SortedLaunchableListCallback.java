/*
 * Tells a SortedList how to order and diff launchables, and feeds its changes to the given
 * RecyclerView adapter. Ordering is either by name, ignoring case, or by positions stored per
 * launchable id in the account's preference file, the same file SortedLaunchableList writes. The
 * choice is a flag kept in that file and read once in the constructor; useCustomSorting updates
 * both the field and the stored flag.
 */
package com.melvovel.aiqui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.protocol.Attachment;
import com.melvovel.aiqcore.protocol.Launchable;

public final class SortedLaunchableListCallback extends SortedListAdapterCallback<Launchable>
{
    private static final String PREF_CUSTOM_SORTING = "custom_sorting";

    private final SharedPreferences mPrefs;
    // defaults to no custom sorting
    private boolean mCustomSorting;

    public SortedLaunchableListCallback(final RecyclerView.Adapter adapter, final Context context)
    {
        super(adapter);

        // The file name appends the current account's hash to the shared prefix, so each account
        // keeps its own order and flag.
        mPrefs = context
                .getSharedPreferences(SortedLaunchableList.PREFS_NAME +
                                              AiqAccountManagerImpl.getInstance()
                                                      .getAccount().getHashCode(),
                                      Activity.MODE_PRIVATE);

        mCustomSorting = mPrefs.getBoolean(PREF_CUSTOM_SORTING, false);
    }

    @Override
    public int compare(final Launchable o1, final Launchable o2)
    {
        if (mCustomSorting)
        {
            // An id with no stored position defaults to Integer.MAX_VALUE and sorts after all
            // stored ones. For example, stored 0 against a missing id gives -1, and two missing
            // ids compare equal.
            final int o1Position = mPrefs.getInt(o1.getId(), Integer.MAX_VALUE);
            final int o2Position = mPrefs.getInt(o2.getId(), Integer.MAX_VALUE);
            if (o1Position < o2Position)
            {
                return -1;
            }
            else if (o1Position > o2Position)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        else
        {
            // Example: "alpha" sorts before "Beta" because case is ignored.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    @Override
    public boolean areContentsTheSame(final Launchable oldItem, final Launchable newItem)
    {
        // Contents match only when both items have the same number of attachments and each pair at
        // the same index has equal revision and download status; a difference in either makes the
        // list rebind that item.
        if (oldItem.getAttachments().length != newItem.getAttachments().length)
        {
            return false;
        }

        final Attachment[] oldAttachments = oldItem.getAttachments();
        final Attachment[] newAttachments = newItem.getAttachments();

        for (int i = 0, length = newItem.getAttachments().length; i < length; i++)
        {
            if (oldAttachments[i].getRevision() != newAttachments[i].getRevision())
            {
                return false;
            }

            if (oldAttachments[i].getDownloadStatus() != newAttachments[i].getDownloadStatus())
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean areItemsTheSame(final Launchable item1, final Launchable item2)
    {
        // Identity is the launchable id, so equal ids with different contents count as one item
        // that was updated.
        return item1.getId().equals(item2.getId());
    }

    public boolean isUsingCustomSorting()
    {
        return mCustomSorting;
    }

    public void useCustomSorting(final boolean customSorting)
    {
        mCustomSorting = customSorting;
        // Persisted with apply so the choice survives a new instance; it only affects comparisons
        // made after the call.
        mPrefs.edit().putBoolean(PREF_CUSTOM_SORTING, customSorting).apply();
    }
}
