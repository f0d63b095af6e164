/*
 * Shows news items by title, while the String feed names in the same list are drawn as headers by
 * RowListAdapter.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import com.lansabex.android.livecurriculum.news.NewsFeedItem;

import java.util.List;

public class NewsFeedListAdapter extends RowListAdapter {

	public NewsFeedListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
	}
	
	@Override
	protected String getTopText(Object row) {
		return ((NewsFeedItem)row).getTitle();
	}
	
}
