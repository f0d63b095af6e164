/*
 * Lists a lesson content's blocks by name in the shared row layout, leaving the bottom line hidden
 * because no bottom text is supplied.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import com.lansabex.android.livecurriculum.lessons.LessonContentBlock;

import java.util.List;

public class LessonContentBlockListAdapter extends RowListAdapter {

	public LessonContentBlockListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
	}
	
	@Override
	protected String getTopText(Object row) {
		return ((LessonContentBlock)row).getName();
	}
	
}
