/*
 * Robolectric tests for the order of SortedLaunchableList, driven through its callback with an
 * adapter that has no items or views. Each list is built for Launchable with a new callback and
 * the test context; cards are added with an id equal to their name, and names joins them with
 * single spaces for comparison. The second test builds a new list to read the custom order back,
 * so that order must outlive the list object that set it.
 */
package com.melvovel.aiqui.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.testing.AppTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The order of the cards: by name until the user drags one, then the stored custom order. */
@RunWith(RobolectricTestRunner.class)
public class SortedLaunchableListTest {
    @Rule
    public final AppTestSupport app = new AppTestSupport();

    @Test
    public void defaultOrderIsByNameIgnoringCase() {
        AppTestSupport.login();
        SortedLaunchableList list = list(new SortedLaunchableListCallback(adapter(), AppTestSupport.context()));
        add(list, "gamma", "Beta", "alpha");
        // Case is ignored: alpha, Beta, gamma, where plain string order would put Beta first.
        assertEquals("alpha Beta gamma", names(list));
    }

    @Test
    public void customOrderIsStoredAndNewLaunchablesGoLast() {
        AppTestSupport.login();
        SortedLaunchableListCallback callback = new SortedLaunchableListCallback(adapter(), AppTestSupport.context());
        SortedLaunchableList list = list(callback);
        add(list, "a", "b", "c", "d");
        // As the adapter does on the first drag.
        callback.useCustomSorting(true);
        // Seeds the custom order from the current by-name order before any swap, so every card
        // already has a stored position.
        list.setDefaultCustomSortOrder();
        // swap moves rather than exchanges: a leaves index 0 for index 2 and b and c shift up, so
        // a b c d becomes b c a d.
        list.swap(0, 2);
        assertEquals("b c a d", names(list));
        // Moving index 3 to the front turns b c a d into d b c a.
        list.swap(3, 0);
        assertEquals("d b c a", names(list));

        // After a restart the stored order is read back; a launchable never placed comes last.
        SortedLaunchableList restarted = list(new SortedLaunchableListCallback(adapter(), AppTestSupport.context()));
        // e is added first but lands last, since it has no stored position.
        add(restarted, "e", "a", "b", "c", "d");
        assertEquals("d b c a e", names(restarted));
    }

    private static SortedLaunchableList list(SortedLaunchableListCallback callback) {
        return new SortedLaunchableList(Launchable.class, callback, AppTestSupport.context());
    }

    private static void add(SortedLaunchableList list, String... names) {
        for (String name : names) {
            // Id equals name, so stored positions and the names in the assertions line up.
            list.add(new Launchable.Builder().withName(name).withId(name).build());
        }
    }

    private static String names(SortedLaunchableList list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            names.append(i == 0 ? "" : " ").append(list.get(i).getName());
        }
        return names.toString();
    }

    private static RecyclerView.Adapter<RecyclerView.ViewHolder> adapter() {
        // The callback only needs an adapter; this one reports zero items and builds no views.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
    }
}
