/*
 * Parses the news feed into feeds that hold items, keeping the current feed and item while their
 * elements are open. An item is added to the latest feed on its start tag, so every item needs a
 * feed opened before it.
 */
package com.lansabex.android.livecurriculum.news;

import android.content.Context;

import com.lansabex.android.livecurriculum.FeedService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NewsService extends FeedService<List<NewsFeed>> {

	public NewsService(Context context) {
		super(context, "news");
	}
	
	public List<NewsFeed> getNewsFeeds(String authKey) throws Exception {
		return load(authKey);
	}
	
	@Override
	protected List<NewsFeed> read(InputStream in) throws Exception {
		final List<NewsFeed> newsFeeds = new ArrayList<NewsFeed>();
		parse(in, new FeedHandler() {
			
			private NewsFeed newsFeed;
			private NewsFeedItem item;
			
			@Override
			protected void start(String name) {
				if ("feed".equals(name)) {
					newsFeed = new NewsFeed();
					newsFeeds.add(newsFeed);
				}
				else if ("item".equals(name)) {
					item = new NewsFeedItem();
					newsFeed.items.add(item);
				}
			}
			
			@Override
			protected void end(String name, String text) {
				if ("item".equals(name)) {
					// After an item closes, title and url elements are ignored until the next item
					// opens, so feed-level titles never land in the last item.
					item = null;
				}
				else if ("title".equals(name) && item != null) {
					item.title = text;
				}
				else if ("url".equals(name) && item != null) {
					item.url = text;
				}
				else if ("name".equals(name)) {
					newsFeed.name = text;
				}
			}
		});
		return newsFeeds;
	}
	
}
