/*
 * Checks that ColumnGridLayoutManager keeps its two requested columns in portrait but widens to
 * three in landscape, and does not grow further when it is attached again. Also checks that
 * CustomCheckboxPreference lets its title take more than one line.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {
	/** Puts a grid on the screen as many times as asked, taking it off in between */
	private static int spanCountOnScreen(int attachments)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		// 2 is the requested span count, used as the portrait column count.
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(layout);
		for (int i = 0; i < attachments; i++)
		{
			// Swapping in a plain view and then the recycler detaches and reattaches the grid on
			// each round. Idling the main looper lets the layout run.
			activity.setContentView(new View(activity));
			activity.setContentView(recycler);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return layout.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w720dp-h1080dp-port")
	public void inPortraitTheGridKeepsItsColumns()
	{
		assertEquals(2, spanCountOnScreen(1));
	}

	@Test
	@Config(qualifiers = "w1080dp-h720dp-land")
	public void inLandscapeTheGridFitsColumnsOfThePortraitWidth()
	{
		// Here 720 dp over 2 columns makes portrait columns 360 dp wide, so 1080 dp in landscape
		// fits 3 of them. A second attachment must leave that at 3.
		assertEquals(3, spanCountOnScreen(1));
		assertEquals(3, spanCountOnScreen(2));
	}

	@Test
	public void theCheckboxPreferenceTitleWraps()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A title long enough to need more than one line on a narrow screen");
		// getView with no recycled view builds the preference's row inside a plain parent, and the
		// title of that row is checked.
		View view = preference.getView(null, new FrameLayout(activity));
		TextView title = view.findViewById(android.R.id.title);
		assertTrue(title.getMaxLines() > 1);
	}
}
