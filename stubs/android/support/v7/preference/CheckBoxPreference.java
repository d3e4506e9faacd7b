/*
 * Stand-in for the Android Support Library's v7 CheckBoxPreference: the framework's
 * CheckBoxPreference, whose bound view is handed to onBindViewHolder in a PreferenceViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
	public CheckBoxPreference(Context context)
	{
		super(context);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		onBindViewHolder(new PreferenceViewHolder(view));
	}

	/**
	 * Empty here, unlike the library's, which binds the checkbox.
	 */
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
	}
}
