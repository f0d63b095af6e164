/*
 * A named news feed and its items, filled by NewsService's parser in feed order.
 */
package com.lansabex.android.livecurriculum.news;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed {

	String name;
	List<NewsFeedItem> items = new ArrayList<NewsFeedItem>();
	
	public String getName() {
		return name;
	}
	
	public List<NewsFeedItem> getItems() {
		return items;
	}
	
}
