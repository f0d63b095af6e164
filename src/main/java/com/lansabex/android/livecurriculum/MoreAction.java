/*
 * A plain holder whose title is shown by MoreActionListAdapter; both fields stay null until they
 * are set.
 */
package com.lansabex.android.livecurriculum;

/**
 * One row of the More tab: its title and what tapping it runs.
 */
public class MoreAction {

	private String title;
	private Runnable runnable;
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Runnable getRunnable() {
		return runnable;
	}
	
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}
	
}
