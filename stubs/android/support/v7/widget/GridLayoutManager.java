/*
 * Stand-in for the Android Support Library's GridLayoutManager: keeps the span count, set through
 * setSpanCount from the constructor as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount)
	{
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount)
	{
		// Accepts below 1; library throws.
		this.spanCount = spanCount;
	}

	public int getSpanCount()
	{
		return spanCount;
	}
}
