/*
 * Lists lesson schedulings by name, with the String day rows in the same list drawn as headers by
 * RowListAdapter.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import com.lansabex.android.livecurriculum.lessons.LessonScheduling;

import java.util.List;

public class LessonListAdapter extends RowListAdapter {

	public LessonListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
	}
	
	@Override
	protected String getTopText(Object row) {
		return ((LessonScheduling)row).getName();
	}
	
}
