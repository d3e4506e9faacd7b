package com.Dorvofen.Allaithpro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a type of GridLayoutManager whose span count
 * 		is dynamic depending on the width of the recyclerView that this
 * 		LayoutManager is attached to, so that the columns come close to a
 * 		target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This is a one-shot listener that recomputes the span count once the RecyclerView has a real
     * width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. Before API 16 the removal
            // method had a different name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(minSpanCount));
        }
    }
 
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    /**
     * The span count given at construction: the fewest columns, and the count the target column
     * width is measured from.
     */
    protected final int minSpanCount;
 
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.minSpanCount = spanCount;
    }
 
    /**
     * This method figures out the best span/column count, starting from minSpanCount,
     * 		whose column width comes closest to the target column width
     */
    protected final int computeSpanCount(int minSpanCount) {
        // The result is never below minSpanCount. Callers pass the constructor's span count, so
        // the result does not build on an earlier one.
        int spanCount = minSpanCount;
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }
 
        // if the view has not been laid out yet, listen for global 
        //		layout events and re-compute the span count again 
        //		with the correct dimensions
        if (recycler.getWidth() == 0) {
            // A width of 0 means there has been no layout yet, so the current count is kept until
            // the listener fires.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recycler));
            return spanCount;
        } else if (DisplayUtils.shouldAdjustSpanCount(recycler.getContext())) {
            Context context = recycler.getContext();
            final int totalSpace = recycler.getWidth();
            final int column_row_width = DisplayUtils.getReferenceWidth(context) / minSpanCount;
            int topSpanCount = minSpanCount;
            int topDistanceFromRowHeight = Integer.MAX_VALUE;
			int nextDistanceFromRowHeight = topDistanceFromRowHeight;
            // This tries at most 9 spans starting from minSpanCount and stops once the distance
            // grows again. For example, with a reference width of 720 and minSpanCount 2, the
            // target is 360. At a width of 1080: span 2 gives 540 (distance 180), span 3 gives 360
            // (distance 0), and span 4 gives 270 (distance 90, larger than before), so the loop
            // stops and the result is 3.
            for (int span = minSpanCount; span < minSpanCount + 9; span++) {
                int desired_column_width = totalSpace/span;
                int distanceFromColumnRowHeight = Math.abs(desired_column_width - column_row_width);
                if (distanceFromColumnRowHeight < topDistanceFromRowHeight) {
                    topDistanceFromRowHeight = distanceFromColumnRowHeight;
					topSpanCount = span;
                } else if (distanceFromColumnRowHeight > nextDistanceFromRowHeight) {
                	break;
                }
                nextDistanceFromRowHeight = distanceFromColumnRowHeight;
	
            }
            
            spanCount = topSpanCount;
        }

        return spanCount;
    }
 
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView){
     super.onAttachedToWindow(recyclerView);
     recyclerRef = new WeakReference<RecyclerView>(recyclerView);
     setSpanCount(computeSpanCount(minSpanCount));
    }
 
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the reference keeps a detached RecyclerView from being held by this manager.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }
 
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field is kept in step with the superclass.
        this.spanCount = spanCount;
    }

}
