/*
 * Shows each More tab action by its title, while String rows are drawn as headers by the base
 * class.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import java.util.List;

public class MoreActionListAdapter extends RowListAdapter {

	public MoreActionListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
	}
	
	@Override
	protected String getTopText(Object row) {
		return ((MoreAction)row).getTitle();
	}
	
}
