/*
 * Renders each Quake in the platform's two-line row layout and reuses the passed-in row view when
 * there is one. Items come from the ArrayAdapter's own storage through getItem and are cast to
 * Quake, so any other object that was added fails when its row is drawn. A magnitude or scale of
 * "//" marks a missing value and is shown as the unknown string.
 */
package jp.co.telvitro.android.quake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.twiple.android.quake.R;

/**
 * List rows of quakes: date and epicenter on the first line, magnitude and seismic scale on the
 * second. Keeps its own list of the quakes added to it.
 */
public final class QuakeListAdapter extends ArrayAdapter {

	public QuakeListAdapter(Context context) {
		// The same platform layout is inflated in getView, so the ids text1 and text2 always exist
		// in each row.
		super(context, android.R.layout.simple_list_item_2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false because the ListView adds the returned row itself; the parent
			// is passed only so that the row's layout params apply.
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Quake quake = (Quake) getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(
				quake.formatTime("yyyy/MM/dd HH:mm") + " " + quake.getLocationName(getContext()));
		// The raw strings are compared, not the parsed values. For example, "//" shows the unknown
		// label, and any other value shows "M" followed by getMagnitudeValue.
		String magnitude = quake.getMagnitude().equals("//")
				? getContext().getString(R.string.unknown) : "M" + quake.getMagnitudeValue();
		String scale = quake.getSeismicScale().equals("//")
				? getContext().getString(R.string.unknown) : quake.getSeismicScaleText(getContext());
		((TextView) view.findViewById(android.R.id.text2)).setText(magnitude + " " + scale);
		return view;
	}
}
