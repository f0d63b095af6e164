/*
 * One news entry's title and the link it opens.
 */
package com.lansabex.android.livecurriculum.news;

public class NewsFeedItem {

	String title;
	String url;
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
}
