package com.melvovel.aiqui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;

import com.melvovel.aiqui.R;

/**
 * This class helps to size launchable cards in the RecyclerView. GridLayoutManager a major span 12 (cols), i.e. 12
 * col grid. The span size is the number of cols the card will use in the grid. This class tries to size the card width
 * so that no whitespace is left at the end of the card.
 *
 * Example: 360px screen width. Card width is 180 -> 360/180 = 2 cards / row. span size is then 12/2 = 6
 *
 * The minimum card span size is limited to 2 (6 cards / row) in order to prevent cards to become too thin.
 */
public final class LaunchableSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
{
    public static final int SPAN_COUNT = 12;

    public static final int MIN_SPAN_SIZE = 2;

    public static final int MAX_CARDS_PER_ROW = 6;

    public static final int MAX_SPAN_SIZE = 6;

    private final int mSpanSize;

    public LaunchableSpanSizeLookup(final Context context)
    {
        final float cardWidth = context.getResources().getDimension(R.dimen.launchable_card_width);

        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();

        // Truncates: a 1000px screen with 180px cards gives 5 cards, span 12/5 = 2, so only 6
        // cards fit and part of the row stays empty.
        final int numCards = (int) (metrics.widthPixels / cardWidth);

        // a screen narrower than one card gets the widest span
        int spanSize = numCards > 0 ? SPAN_COUNT / numCards : MAX_SPAN_SIZE;

        // Clamps to 2..6: at most 6 cards per row, at least 2 per row.
        if (spanSize < MIN_SPAN_SIZE)
        {
            spanSize = MIN_SPAN_SIZE;
        }
        else if (spanSize > MAX_SPAN_SIZE)
        {
            spanSize = MAX_SPAN_SIZE;
        }

        mSpanSize = spanSize;
    }

    @Override
    public int getSpanSize(final int position)
    {
        // Every card gets the same span regardless of position.
        return mSpanSize;
    }
}
