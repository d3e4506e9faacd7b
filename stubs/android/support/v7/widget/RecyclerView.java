/*
 * Stand-in for the Android Support Library's RecyclerView: a ViewGroup holding a LayoutManager,
 * which it tells when the view is attached to and detached from a window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
	public abstract static class LayoutManager {
		public void onAttachedToWindow(RecyclerView view)
		{
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
		{
		}
	}

	public final class Recycler {
	}

	private final Recycler recycler = new Recycler();
	private LayoutManager layoutManager;

	public RecyclerView(Context context)
	{
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setLayoutManager(LayoutManager layout)
	{
		// Only stores it, unlike the library, which also swaps the attached manager.
		layoutManager = layout;
	}

	public LayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (layoutManager != null)
		{
			layoutManager.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (layoutManager != null)
		{
			layoutManager.onDetachedFromWindow(this, recycler);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}
}
