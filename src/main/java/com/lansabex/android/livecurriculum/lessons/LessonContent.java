/*
 * One of a lesson's three contents; LessonService appends blocks to this list in feed order.
 */
package com.lansabex.android.livecurriculum.lessons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LessonContent implements Serializable {

	List<LessonContentBlock> contentBlocks = new ArrayList<LessonContentBlock>();
	
	public List<LessonContentBlock> getContentBlocks() {
		return contentBlocks;
	}
	
}
