/*
 * Holds one message; MessageService fills these fields as their elements close.
 */
package com.lansabex.android.livecurriculum.messages;

public class MessageItem {

	String subject;
	String sender;
	String body;
	
	public String getSubject() {
		return subject;
	}
	
	public String getSender() {
		return sender;
	}
	
	/**
	 * The message's HTML.
	 */
	public String getBody() {
		return body;
	}
	
}
