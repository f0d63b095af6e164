/*
 * A named piece of lesson content whose fields are filled by LessonService's parser.
 */
package com.lansabex.android.livecurriculum.lessons;

import java.io.Serializable;

public class LessonContentBlock implements Serializable {

	String name;
	String content;
	
	public String getName() {
		return name;
	}
	
	/**
	 * The block's HTML.
	 */
	public String getContent() {
		return content;
	}
	
}
