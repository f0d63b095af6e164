/*
 * Serializable, so a whole lesson with all its contents can travel to the lesson screen as an
 * intent extra.
 */
package com.lansabex.android.livecurriculum.lessons;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One lesson of the calendar: the day it starts on, its name and its contents, prep,
 * before-and-after and lesson guide at indexes 0, 1 and 2 (null where the feed has none).
 */
public class LessonScheduling implements Serializable {

	Date startsOn;
	String name;
	/**
	 * Arrays.asList gives a fixed list of three slots: set works, but add and remove throw.
	 */
	List<LessonContent> contents = Arrays.asList(new LessonContent[3]);
	
	public Date getStartsOn() {
		return startsOn;
	}
	
	public String getName() {
		return name;
	}
	
	public List<LessonContent> getContents() {
		return contents;
	}
	
}
