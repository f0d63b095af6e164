/*
 * Parses the messages feed, creating a message on each message start tag and filling its subject,
 * sender and body from the text of those elements as they close.
 */
package com.lansabex.android.livecurriculum.messages;

import android.content.Context;

import com.lansabex.android.livecurriculum.FeedService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MessageService extends FeedService<List<MessageItem>> {

	public MessageService(Context context) {
		super(context, "messages");
	}
	
	public List<MessageItem> getMessageItems(String authKey) throws Exception {
		return load(authKey);
	}
	
	@Override
	protected List<MessageItem> read(InputStream in) throws Exception {
		final List<MessageItem> messageItems = new ArrayList<MessageItem>();
		parse(in, new FeedHandler() {
			
			private MessageItem messageItem;
			
			@Override
			protected void start(String name) {
				if ("message".equals(name)) {
					messageItem = new MessageItem();
					messageItems.add(messageItem);
				}
			}
			
			@Override
			protected void end(String name, String text) {
				// These names are matched at any depth, so each value goes to the latest message,
				// and a repeated element overwrites the one before it.
				if ("subject".equals(name)) {
					messageItem.subject = text;
				}
				else if ("sender".equals(name)) {
					messageItem.sender = text;
				}
				else if ("body".equals(name)) {
					messageItem.body = text;
				}
			}
		});
		return messageItems;
	}
	
}
