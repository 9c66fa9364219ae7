package com.sollavo.crazyad.pulltorefresh.library.internal;

import android.view.View;

/**
 * Interface that allows PullToRefresh to call setEmptyViewInternal() on view
 * implementations. Only used by subclasses of AdapterViews that don't support
 * EmptyViews.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls View.setEmptyView().
	 * 
	 * @param newEmptyView
	 *            - Empty View to set
	 */
	public void setEmptyViewInternal(View newEmptyView);

}
