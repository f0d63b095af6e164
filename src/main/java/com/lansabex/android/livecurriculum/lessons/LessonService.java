/*
 * Parses the lessons feed into schedulings by tracking the current lesson, content and block as
 * elements open. Each one is created on its start tag and attached to its parent at once, so a
 * content element needs a lesson already open and a block needs a content already open. Fields are
 * then filled from element text as the tags close.
 */
package com.lansabex.android.livecurriculum.lessons;

import android.content.Context;

import com.lansabex.android.livecurriculum.FeedService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LessonService extends FeedService<List<LessonScheduling>> {

	/**
	 * The content elements of a lesson, in the order of LessonScheduling.getContents().
	 */
	private static final List<String> CONTENT_NAMES = Arrays.asList("prep", "before-and-after", "lesson-guide");
	
	public LessonService(Context context) {
		super(context, "lessons");
	}
	
	public List<LessonScheduling> getLessonSchedulings(String authKey) throws Exception {
		return load(authKey);
	}
	
	@Override
	protected List<LessonScheduling> read(InputStream in) throws Exception {
		final List<LessonScheduling> lessonSchedulings = new ArrayList<LessonScheduling>();
		parse(in, new FeedHandler() {
			
			private LessonScheduling lessonScheduling;
			private LessonContent lessonContent;
			private LessonContentBlock block;
			
			@Override
			protected void start(String name) {
				if ("lesson".equals(name)) {
					lessonScheduling = new LessonScheduling();
					lessonSchedulings.add(lessonScheduling);
				}
				else if (CONTENT_NAMES.contains(name)) {
					lessonContent = new LessonContent();
					// indexOf puts prep at 0, before-and-after at 1 and lesson-guide at 2,
					// whatever order the feed lists them in.
					lessonScheduling.contents.set(CONTENT_NAMES.indexOf(name), lessonContent);
				}
				else if ("block".equals(name)) {
					block = new LessonContentBlock();
					lessonContent.contentBlocks.add(block);
				}
			}
			
			@Override
			protected void end(String name, String text) throws Exception {
				if ("block".equals(name)) {
					// Clearing the block on its end tag sends a later name element to the lesson
					// instead of to the finished block.
					block = null;
				}
				else if ("name".equals(name) && block != null) {
					block.name = text;
				}
				else if ("content".equals(name) && block != null) {
					block.content = text;
				}
				else if ("name".equals(name)) {
					lessonScheduling.name = text;
				}
				else if ("starts-on".equals(name)) {
					//the day alone, so lessons of one day share a header
					lessonScheduling.startsOn = new SimpleDateFormat("yyyy-MM-dd").parse(text);
				}
			}
		});
		return lessonSchedulings;
	}
	
}
