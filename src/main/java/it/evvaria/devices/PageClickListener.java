/*
 * Each tap on a page row starts a new PagePublishTask holding the row's adapter and view holder.
 */
package it.evvaria.devices;

import android.view.View;

class PageClickListener implements View.OnClickListener{

	final FacebookFragment.PageAdapter adapter;
	final FacebookFragment.PageAdapter.PageViewHolder holder;

	PageClickListener(FacebookFragment.PageAdapter adapter,FacebookFragment.PageAdapter.PageViewHolder holder){
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		new PagePublishTask(this).execute();
	}

}
