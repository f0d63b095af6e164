/*
 * The Application object outlives the activities, so values that Root stores during login can
 * still be read when Main starts and when Root returns.
 */
package com.lansabex.android.livecurriculum;

import android.app.Application;

/**
 * Holds the logged in user's session for Root and Main: the auth (feed) key and the user's
 * details, the logged-out flag Main sets on logout, and the exception of a failed Main load.
 */
public class MainApplication extends Application {

	/**
	 * Stays null until a login stores it, and resetData returns it to null.
	 */
	private String authKey;
	private String email;
	private String firstName;
	private String lastName;
	private String loginId;
	
	private boolean loggedOut;
	/**
	 * Set when Main's load fails; the tests expect it to be cleared again once the login form is
	 * back.
	 */
	private Exception mainException;
	
	// Nothing in the app turns demo mode on.
	private boolean demoMode;
	
	/**
	 * Clears the session data of the last login.
	 */
	public void resetData() {
		authKey = null;
		email = null;
		firstName = null;
		lastName = null;
		loginId = null;
	}
	
	public boolean isDemoMode() {
		return demoMode;
	}
	
	public String getAuthKey() {
		return authKey;
	}
	
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getLoginId() {
		return loginId;
	}
	
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
	public boolean isLoggedOut() {
		return loggedOut;
	}
	
	public void setLoggedOut(boolean loggedOut) {
		this.loggedOut = loggedOut;
	}
	
	public Exception getMainException() {
		return mainException;
	}
	
	public void setMainException(Exception mainException) {
		this.mainException = mainException;
	}
	
}
