/*
 * Grid layout manager that, on attach, replaces the requested span count with one fitted to the
 * RecyclerView's width. The requested count is kept in spanCount and the computed one goes
 * straight to the superclass, so each recomputation starts from the request. When the view has no
 * width yet, a one-shot global layout listener repeats the computation after layout. Only large
 * screens get a searched count; others keep the request.
 */
package com.sellevel.orgenremix.altamusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom GridLayoutManager that adapts the number of columns to the column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty so computeSpanCount returns its default before attach; weak so the manager does
     * not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultValue when detached, when the width is still 0, or on screens DisplayHelper
     * does not report as large.
     */
    protected final int computeSpanCount(int defaultValue) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return defaultValue;
        } else {
            int recyclerWidth = recyclerView.getWidth();

            /* prevent getting width of 0 at times */
            if (recyclerWidth == 0) {
                // A listener is added on each zero-width call; each removes itself after its first
                // layout pass.
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
                return defaultValue;
            } else {
                Context c = recyclerView.getContext();

                if (DisplayHelper.isLargeScreen(c)) {
                    recyclerWidth = recyclerView.getWidth();
                    int idealColumnWidth = DisplayHelper.getScreenWidth(c) / defaultValue;
                    int bestColumns = defaultValue;
                    int bestDiff = Integer.MAX_VALUE;
                    int prevDiff = bestDiff;
                    int diff;

                    // pick the column count whose width is closest to the ideal column width
                    for (int i = 0; i < 9; i++) {
                        diff = Math.abs(recyclerWidth / (defaultValue + i) - idealColumnWidth);

                        if (diff < bestDiff) {
                            bestColumns = (defaultValue + i);
                            bestDiff = diff;
                        } else if (diff > prevDiff) {
                            break;
                        }

                        prevDiff = diff;
                    }

                    return bestColumns;
                }

                recyclerWidth = recyclerView.getWidth();

                return defaultValue;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);

        // The stored spanCount is the value last passed to setSpanCount; the computed count is
        // set through super, so it does not become the base of the next computation.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Cleared on detach so later computations fall back to the count they are given.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView aRecyclerView) {
            recyclerView = aRecyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Before API 16 the removal method has the older name removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the stored request now that layout has run; if the width is still 0,
            // another listener is added.
            ColumnGridLayoutManager.super
                    .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
