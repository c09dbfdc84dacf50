/*
 * Forwards a list row click to the owning QuakeListController by row position only; the parent
 * view and row id are ignored.
 */
package jp.co.telvitro.android.quake.ui;

import android.view.View;
import android.widget.AdapterView;

final class ListItemClickListener implements AdapterView.OnItemClickListener {
	final QuakeListController owner; // controller that shows the clicked item
	ListItemClickListener(QuakeListController controller) {
		owner = controller;
	}

	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		owner.showItem(position);
	}
}
