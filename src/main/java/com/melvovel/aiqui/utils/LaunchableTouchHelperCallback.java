/*
 * Adapts ItemTouchHelper so cards can be long-pressed and dragged in any direction, with swiping
 * turned off. Each move is forwarded to the adapter as a pair of adapter positions. View holders
 * that implement LaunchableTouchHelperViewHolder are told when a drag picks them up and when it
 * ends, so they can change their look for the duration.
 */
package com.melvovel.aiqui.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class LaunchableTouchHelperCallback extends ItemTouchHelper.Callback
{
    private final LaunchableTouchHelperAdapter mAdapter;

    public LaunchableTouchHelperCallback(final LaunchableTouchHelperAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        // Runs when the interaction ends and the view is released, letting the holder undo what
        // onItemSelected changed.
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof LaunchableTouchHelperViewHolder)
        {
            final LaunchableTouchHelperViewHolder vh = (LaunchableTouchHelperViewHolder) viewHolder;
            vh.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        // All four directions are allowed because cards sit in a grid, where a neighbour can be
        // beside or above; a swipe value of zero disables swiping.
        final int dragFlags = ItemTouchHelper.UP
                | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView,
                          final RecyclerView.ViewHolder source,
                          final RecyclerView.ViewHolder target)
    {
        // Returning true tells ItemTouchHelper the move was accepted, whatever onItemMove returns.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction)
    {
        // no op, swiping is unsupported
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    /**
     * Notifies the view holder when it is picked up for dragging.
     */
    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState)
    {
        // The idle state marks the end of an interaction, which clearView handles, so only a
        // starting drag reaches onItemSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        {
            if (viewHolder instanceof LaunchableTouchHelperViewHolder)
            {
                final LaunchableTouchHelperViewHolder vh = (LaunchableTouchHelperViewHolder) viewHolder;
                vh.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    public interface LaunchableTouchHelperAdapter
    {
        boolean onItemMove(int fromPosition, int toPosition);
    }

    public interface LaunchableTouchHelperViewHolder
    {
        void onItemSelected();

        void onItemClear();
    }
}
