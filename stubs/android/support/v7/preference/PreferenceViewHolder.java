/*
 * Stand-in for the Android Support Library's PreferenceViewHolder: looks views up in the bound
 * preference view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
	public final View itemView;

	PreferenceViewHolder(View itemView)
	{
		this.itemView = itemView;
	}

	public View findViewById(int id)
	{
		return itemView.findViewById(id);
	}
}
