package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This LayoutManager is a GridLayoutManager that automatically adjusts the span count according to
 * the Recycler View width.
 * When automatic adjusting is enabled, the preferred cell width is the preferred grid width divided
 * by the requested span count. Of up to nine span counts starting at the requested one, the span
 * count that gives a cell width closest to the preferred width will be used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * This field has no initializer, so a value assigned through the setSpanCount override during
     * the superclass constructor is kept. It always holds the last span count set.
     */
    protected int spanCount;
    /** The span count asked for: each adjustment starts from it, not from the last count set. */
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    /**
     * The result is never below maximumSpanCount. It is returned unchanged when there is no view,
     * the width is not known yet, or auto span is off. maximumSpanCount must be positive, or the
     * division below throws ArithmeticException.
     */
    protected final int calculateSpanCount(int maximumSpanCount) {
        int result = -1;

        final RecyclerView view = recyclerView.get();
        if (view != null) {
            final int cellWidth;
            if (view.getWidth() == 0) {
                // we need to know the width of the RecyclerView, which isn't known yet
                view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(view));
                result = maximumSpanCount;
            } else {
                final Context context = view.getContext();
                if (ScreenUtils.isAutoSpanEnabled(context)) {
                    cellWidth = view.getWidth();
                    final int preferredWidth = ScreenUtils.getPreferredGridWidth(context) / maximumSpanCount;
                    int bestDiff = Integer.MAX_VALUE;
                    int bestSpanCount = maximumSpanCount;
                    int lastDiff = Integer.MAX_VALUE;

                    // For example, width 2000 with a preferred cell of 400 gives: 3 spans → 666
                    // (diff 266), 4 → 500 (100), 5 → 400 (0), 6 → 333 (67, growing), so the loop
                    // stops and picks 5.
                    for (int spanCount = maximumSpanCount; spanCount < maximumSpanCount + 9; spanCount++) {
                        final int hypotheticalWidth = cellWidth / spanCount;
                        final int diff = Math.abs(hypotheticalWidth - preferredWidth);
                        if (diff < bestDiff) {
                            // this span count is a better fit
                            bestDiff = diff;
                            bestSpanCount = spanCount;
                        } else if (diff > lastDiff) {
                            // the previous span count was better
                            break;
                        }
                        lastDiff = diff;
                    }
                    result = bestSpanCount;
                } else {
                    cellWidth = view.getWidth();
                }
            }
        }

        if (result < 0) {
            result = maximumSpanCount;
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // set the optimal column count at the start:
        final int spanCount = calculateSpanCount(requestedSpanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // This drops the view so it can be collected. Later calculations then return the stored
        // count unchanged.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            final View view = recyclerView;
            // The listener is removed first so it runs only once. removeGlobalOnLayoutListener is
            // the only variant available before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // set the optimal column count:
            final int spanCount = calculateSpanCount(requestedSpanCount);
            // This assumes the view still uses a GridLayoutManager, which may not be this
            // instance.
            final GridLayoutManager gridLayout = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayout.setSpanCount(spanCount);
        }
    }
}
