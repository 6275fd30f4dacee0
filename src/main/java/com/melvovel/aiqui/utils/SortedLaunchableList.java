package com.melvovel.aiqui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.util.SortedList;

import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.protocol.Launchable;

/**
 * This {@link SortedList} implementation is needed for enabling custom ordering of {@link Launchable}s. That is, the
 * user can use drag and drop in the launchable list view to move the items around. The custom order is stored in
 * preference store so it can be used for reordering the launchable list when it is refreshed.
 */
public final class SortedLaunchableList extends SortedList<Launchable>
{
    public static final String PREFS_NAME = "launchable_sort_prefs_";

    private final SharedPreferences mPrefs;

    public SortedLaunchableList(final Class<Launchable> klass,
                                final Callback<Launchable> callback,
                                final Context context)
    {
        super(klass, callback);
        // Preferences are per account, so each account keeps its own custom order; this name must
        // match the one in SortedLaunchableListCallback.
        mPrefs = context.getSharedPreferences(PREFS_NAME + AiqAccountManagerImpl.getInstance().getAccount().getHashCode(),
                                              Activity.MODE_PRIVATE);
    }

    /**
     * {@link #swap(int, int)} doesn't handle initial sort order, so this method stores the current order when the
     * sortable launchable list is initially populated.
     */
    public void setDefaultCustomSortOrder()
    {
        saveCurrentSortOrder();
    }

    /**
     * Method for reordering the items. Moves one of the items to the target position.
     *
     * The item is swapped step by step with its neighbour until it reaches the target position; after each step the
     * new positions are stored in the Preferences and the item's position in the list is recalculated.
     *
     * After the list of items has been reordered, we store the new item order in the Preferences.
     *
     * @param from index of the item we want to move
     * @param to the target position.
     */
    public void swap(final int from, final int to)
    {
        // Moves the item one step at a time, writing swapped positions so compare sees the new
        // order before each re-sort.
        if (from < to)
        {
            int fromSelected = from;
            int toSelected = fromSelected + 1;

            while (fromSelected < to)
            { // swap one by one
                final SharedPreferences.Editor editor = mPrefs.edit();
                // save the id of the item we're swapping
                editor.putInt(get(fromSelected).getId(), toSelected);
                // save the swapped item
                editor.putInt(get(toSelected).getId(), fromSelected);
                editor.apply();

                // Re-sorting depends on the positions just applied; doing it first would leave the
                // item where it was.
                recalculatePositionOfItemAt(fromSelected);
                fromSelected = toSelected;
                toSelected = fromSelected + 1;
            }
        }
        else
        {
            int fromSelected = from;
            int toSelected = fromSelected - 1;
            while (fromSelected > to)
            { // swap one by one
                final SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt(get(fromSelected).getId(), toSelected);
                editor.putInt(get(toSelected).getId(), fromSelected);
                editor.apply();

                recalculatePositionOfItemAt(fromSelected);
                fromSelected = toSelected;
                toSelected = fromSelected - 1;
            }
        }
        // Rewrites every position afterwards so the stored order matches the list exactly, with
        // indices 0..size-1.
        saveCurrentSortOrder();
    }

    private void saveCurrentSortOrder()
    {
        final SharedPreferences.Editor editor = mPrefs.edit();
        // position is same as the sort position in the list of launchables.
        for (int i = 0; i < size(); i++)
        {
            // Keyed by launchable id, sharing the store with the custom_sorting flag key.
            editor.putInt(get(i).getId(), i);
        }
        editor.apply();
    }
}
