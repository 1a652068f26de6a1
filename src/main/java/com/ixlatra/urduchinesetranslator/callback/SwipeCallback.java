package com.ixlatra.urduchinesetranslator.callback;

import android.graphics.Canvas;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.ixlatra.urduchinesetranslator.HistoryAdapter;

/**
 * Every hook below casts the holder to HistoryAdapter.HistoryViewHolder, so attach this callback
 * only to lists whose holders are of that type.
 */
public class SwipeCallback extends f_2.i {
    // This interface handles the swipe action
    public interface SwipeListener {
        /**
         * Receives the direction and the holder's position, so listeners need not look the
         * position up themselves.
         */
        void onSwiped(RecyclerView.e0 viewHolder, int direction, int position);
    }

    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean z(RecyclerView recyclerView, RecyclerView.e0 viewHolder, RecyclerView.e0 target) {
        return true;
    }

    @Override
    public void C(RecyclerView.e0 viewHolder, int direction) {
        // The position is read when the swipe is reported, not when the gesture began.
        listener.onSwiped(viewHolder, direction, viewHolder.k());
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.e0 viewHolder) {
        // Acts on itemLayout rather than the whole row view.
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        f_2.f_3.i().a(itemLayout);
    }

    @Override
    public void B(RecyclerView.e0 viewHolder, int actionState) {
        // The holder can be null here, so the cast is guarded; the other hooks cast without a
        // check.
        if (viewHolder != null) {
            HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
            LinearLayout itemLayout = vh.itemLayout;
            f_2.f_3.i().b(itemLayout);
        }
    }

    @Override
    public void w(Canvas c, RecyclerView recyclerView, RecyclerView.e0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        f_2.f_3.i().c(c, recyclerView, itemLayout, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void v(Canvas c, RecyclerView recyclerView, RecyclerView.e0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        HistoryAdapter.HistoryViewHolder vh = (HistoryAdapter.HistoryViewHolder) viewHolder;
        LinearLayout itemLayout = vh.itemLayout;
        f_2.f_3.i().d(c, recyclerView, itemLayout, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int d(int flags, int layoutDirection) {
        return super.d(flags, layoutDirection);
    }

}
