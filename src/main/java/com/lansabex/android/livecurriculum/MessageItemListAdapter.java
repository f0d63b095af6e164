/*
 * Shows each message's subject on the top line and its sender below it; a message with no sender
 * element keeps a null sender, so its bottom line is hidden.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import com.lansabex.android.livecurriculum.messages.MessageItem;

import java.util.List;

public class MessageItemListAdapter extends RowListAdapter {

	public MessageItemListAdapter(Context context, int layoutId, List<Object> rows) {
		super(context, layoutId, rows);
	}
	
	@Override
	protected String getTopText(Object row) {
		return ((MessageItem)row).getSubject();
	}
	
	@Override
	protected String getBottomText(Object row) {
		return ((MessageItem)row).getSender();
	}
	
}
