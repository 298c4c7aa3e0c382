package com.fenremex.lagukotakrock;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on large screens, picks the column count whose column width is closest
 * to the reference width divided by the default column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int defaultColumns) {
        super(context, defaultColumns);
        this.defaultColumns = defaultColumns;
    }

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The last span count set, including computed ones.
     */
    protected int columns;

    /**
     * The count given at construction; each recomputation starts from it, so it does not drift.
     */
    protected final int defaultColumns;

    /**
     * Returns originalSpanCount unchanged unless a RecyclerView is attached, laid out and on a
     * large screen. originalSpanCount must be positive, because it is a divisor. Example:
     * reference 1200 and original 3 give ideal 400. For width 1800, 3→600 (diff 200), 4→450 (50),
     * 5→360 (40), 6→300 (100, more than 40, stop), so the result is 5.
     */
    protected final int computeSpanCount(final int originalSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        int columnCount = originalSpanCount;
        // If the RecyclerView is not yet known, we do nothing. We may repeat this operation again
        // later.
        if (rv != null) {
            // If the RecyclerView has not been laid out yet, its width is not valid; the span
            // count is computed again once layout has happened.
            if (rv.getWidth() == 0) {
                ViewTreeObserver vto = rv.getViewTreeObserver();
                // Every call made before layout adds another listener. Each one removes itself on
                // its first callback.
                vto.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                final Context ctx = rv.getContext();
                if (DisplayUtils.isLargeScreen(ctx)) {
                    final int rvWidth = rv.getWidth();
                    // Pick the column count whose column width is closest to the ideal width.
                    final int idealColumnWidth = DisplayUtils.getReferenceWidth(ctx) /
                            originalSpanCount;
                    int bestSpanCount = originalSpanCount;
                    int minDifference = Integer.MAX_VALUE;
                    int previousDifference = Integer.MAX_VALUE;
                    // Up to 9 column counts are tried, starting at the original span count.
                    for (int num = originalSpanCount; num < originalSpanCount + 9; num += 1) {
                        int columnWidth = rvWidth / num;
                        int difference = Math.abs(columnWidth - idealColumnWidth);
                        if (difference < minDifference) {
                            minDifference = difference;
                            bestSpanCount = num;
                        } else if (difference > previousDifference) {
                            // If the difference is growing compared to the previous column
                            // count, we can give up searching and break here.
                            break;
                        }
                        previousDifference = difference;
                    }
                    columnCount = bestSpanCount;
                }
            }
        }
        return columnCount;
    }

    /**
     * Recomputes the span count once the attached RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(defaultColumns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set the new RecyclerView to the recyclerViewRef
        recyclerViewRef = new WeakReference<>(view);
        // Update the span count now that the RecyclerView is known.
        setSpanCount(computeSpanCount(defaultColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With no view, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

}
