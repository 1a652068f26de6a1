/*
 * Adapts ItemTouchHelper swipe handling to the history list. Each swipe is forwarded to a
 * SwipeListener together with the adapter position. Selection, drawing and clearing are applied to
 * the HistoryViewHolder's inner itemLayout rather than to the whole item view. ItemTouchHelper
 * calls onSelectedChanged when a gesture starts, onChildDraw and onChildDrawOver while it runs,
 * and clearView when it ends, so the same inner layout is moved and then reset. Every holder
 * passed in must be a HistoryAdapter.HistoryViewHolder, or the casts throw ClassCastException.
 */
package com.ixlatra.urduchinesetranslator.callback;

import android.graphics.Canvas;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.ixlatra.urduchinesetranslator.HistoryAdapter;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    // This interface handles the swipe action
    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    /**
     * Not null-checked, so a null listener makes onSwiped throw NullPointerException.
     */
    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Accepts every drag move without changing any adapter data; a drag only starts if
        // dragDirs allows one.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) when the holder is no longer
        // bound to a position, and that value is passed on unchanged.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        // Undoes the translation applied to itemLayout during the swipe, so a reused holder does
        // not show a shifted row.
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(itemLayout);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null here when a gesture ends, so only a newly selected holder
        // reaches the cast.
        if (viewHolder != null) {
            HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
            LinearLayout itemLayout = vh.itemLayout;
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(itemLayout);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        // Moves only itemLayout by dX and dY instead of calling super, so the default translation
        // of the whole item view does not happen.
        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, itemLayout, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        // Uses the same inner layout as onChildDraw, so drawing over the item stays aligned with
        // the swiped content.
        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, itemLayout, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Delegates unchanged: the superclass resolves relative START and END flags against the
        // layout direction.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

}
