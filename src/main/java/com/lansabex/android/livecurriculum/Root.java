/*
 * Runs the startup screen: it shows a splash, then either signs in automatically from saved
 * credentials or shows a login form, and starts Main once authentication succeeds. The credentials
 * and a remember-me flag live in a private properties file; loadProps reads it, storeProps writes
 * it, and onResume decides which path to take while onPause saves the current fields. doLogin
 * posts an XML body to the authentication endpoint on a worker thread and parses the XML reply
 * with a SAX handler into a LoginResult. It then stores the user data on MainApplication and
 * reports back through a Handler, which shows dialogs and starts activities on the thread that
 * created it. mainWasLoaded records that Main was started, so the next onResume treats a return
 * from Main as logout, crash recovery or exit.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansabex.android.livecurriculum.lessons.LessonService;
import com.lansabex.android.livecurriculum.messages.MessageService;
import com.lansabex.android.livecurriculum.news.NewsService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Owns the login flow; its credential fields are shared between the UI thread and the
 * authentication worker thread.
 */
public class Root extends Activity {
	
	private static final String AUTH_URL = "https://www.service.example/user_session.xml";
	/**
	 * Opened with openFileInput and openFileOutput, so the file sits in this app's private
	 * storage.
	 */
	private static final String PROPS_FILE_NAME = "props.properties";
	
	/**
	 * Keys of the properties file; remember-me is written as "true" or "false" and read back
	 * case-insensitively.
	 */
	private static final String P_REMEMBER_ME = "RememberMe";
	private static final String P_USER_ID = "UserId";
	private static final String P_PASS = "Password";
	private static final String P_EMAIL = "Email";
	
	private LinearLayout rootLayout;
	/**
	 * Set by loadMain's posted runnable just before Main starts and cleared by showLogin; onResume
	 * uses it to tell a return from Main apart from a fresh start.
	 */
	private boolean mainWasLoaded;
	private View loginView;
	/**
	 * Kept so that either dialog button can dismiss the most recent failure dialog before acting.
	 */
	private AlertDialog loginFailureDialog;
	
	/**
	 * These four fields are what storeProps writes, what loadProps fills, and what an automatic
	 * doLogin(false) sends.
	 */
	private boolean rememberMe;
	private String loginUserId;
	private String loginEmail;
	private String loginPassword;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The splash stays until onResume either replaces it with the login form or starts Main
        // over it.
        rootLayout.addView(this.getLayoutInflater().inflate(R.layout.splash, null), p);
        
        this.setContentView(rootLayout);
        
		// Creates the CookieSyncManager singleton before any later getInstance call can need it.
		CookieSyncManager.createInstance(this);
    }
    
    public void performLogin(View v) {
    	
    	// Blanking every field before storeProps overwrites the saved credentials, so remember-me
    	// is off on disk until a login succeeds; doLogin(true) reads the form, not these fields.
    	loginUserId = "";
    	loginEmail = "";
    	loginPassword = "";
    	rememberMe = false;
    	
    	try {
    		storeProps();
    	}
    	catch (Exception ex) {
    		//we just won't store the props if we can't...
    	}
    	
		this.doLogin(true);
    }
    
    //at this point we'll either launch the main or we'll need to show login
    //but if login is needed we need to remain responsive...
    private void doLogin(final boolean launchedByUser) {
    	
    	((MainApplication)this.getApplication()).resetData();
    	
    	// Demo mode skips the network and starts Main at once; the Handler binds to the calling UI
    	// thread, so the posted start runs there.
    	if (((MainApplication)this.getApplication()).isDemoMode()) {
        	Handler mainLoader = new Handler();
        	this.loadMain(mainLoader);
    	}
    	else {
    		
            //async request to authenticate...
            final Handler mainLoader = new Handler();
            // Remember-me is forced off while the request runs. On success a user login takes it
            // from the checkbox and an automatic login gets this saved value back; a thrown error
            // in an automatic login also restores it, while a server-reported error leaves it
            // false.
            final boolean originalRememberMe = rememberMe;
            rememberMe = false;
    		
    		try {
    			// Non-cancelable, so the form can't be changed while the worker reads it; the
    			// worker's finally block dismisses it on every path.
    			final ProgressDialog workingProgressDialog = new ProgressDialog(this);
    			workingProgressDialog.setMessage("authenticating...");
    			workingProgressDialog.setCancelable(false);
    			workingProgressDialog.setIndeterminate(false);
    			workingProgressDialog.getWindow().setGravity(Gravity.BOTTOM);    			
    			workingProgressDialog.show();
    			
    			new Thread() {
    				@Override
    				public void run() {
    					String email = null;
    					String userId = null;
    					String password = null;
    					
    					OutputStream os = null;
    					BufferedInputStream goodIs = null;
    					try {
    						
    						// A user login reads the three form fields; an automatic login sends
    						// the values that loadProps put into the fields.
    						if (launchedByUser) {
    							userId = ((EditText)loginView.findViewById(R.id.login_user_id)).getText().toString();
    						}
    						else {
    							userId = loginUserId;
    						}
    						
    						if (launchedByUser) {
    							password = ((EditText)loginView.findViewById(R.id.login_password)).getText().toString();
    						}
    						else {
    							password = loginPassword;
    						}
    						
    						if (launchedByUser) {
    							email = ((EditText)loginView.findViewById(R.id.login_email)).getText().toString();
    						}
    						else {
    							email = loginEmail;
    						}

    						URL url = new URL(AUTH_URL);
    						HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
    						urlConnection.setDoInput(true);
    						urlConnection.setDoOutput(true);
    						urlConnection.setUseCaches(false);

    						urlConnection.setRequestMethod("POST");

    						urlConnection.connect();
    						os = urlConnection.getOutputStream();
    						StringBuilder sb = new StringBuilder();
    						// Each value is escaped by Strings.xmlifyContent before insertion; the
    						// body has the shape user_session > email, password, account > login.
    						sb.append("<?xml version=\"1.0\"?><user_session><email>");
    						sb.append(Strings.xmlifyContent(email));
    						sb.append("</email><password>");
    						sb.append(Strings.xmlifyContent(password));
    						sb.append("</password><account><login>");
    						sb.append(Strings.xmlifyContent(userId));
    						sb.append("</login></account></user_session>");

    						os.write(sb.toString().getBytes("UTF-8"));
    						os.flush();
    						// Closing and nulling os before reading the reply leaves the finally
    						// block nothing to close twice.
    						os.close();
    						os = null;

    						// HttpURLConnection throws an IOException here for error statuses,
    						// which lands in the outer catch rather than in the parser.
    						goodIs = new BufferedInputStream(urlConnection.getInputStream(), 8192);
    						LoginResult loginResult = new LoginResult();

    						SAXParserFactory factory = SAXParserFactory.newInstance();
    						factory.setNamespaceAware(true);
    						XMLReader reader = factory.newSAXParser().getXMLReader();
    						//refuse external entities in the response
    						try {
    							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    						}
    						catch (Exception ex) { }
    						// Tracks position with flags, because SAX delivers start tags, text
    						// and end tags as separate callbacks.
    						reader.setContentHandler(new DefaultHandler() {

    							// Collects text only while a capture flag is set and is emptied
    							// after every end tag, so each stored value is the text of the
    							// element that just closed.
    							private StringBuilder content = new StringBuilder();

    							private boolean inError;
    							private boolean inUser;
    							// Scope flags: email, feed-key, first-name and last-name are
    							// captured only inside user, and name only inside an account
    							// inside user.
    							private boolean inAccount;

    							private boolean inLoginName;
    							private boolean inFirstName;
    							private boolean inLastName;
    							private boolean inEmail;
    							private boolean inFeedKey;


    							@Override
								public void characters(char[] ch, int start, int length)
										throws SAXException {
    								// A parser may split one element's text across several calls,
    								// hence appending instead of assigning.
    								if (inError || inLoginName || inLastName || inFirstName || inEmail || inFeedKey) {
    									content.append(String.valueOf(ch, start, length));
    								}
								}

								@Override
								public void endElement(String uri, String localName, String qName)
										throws SAXException {

    								// error is matched at any depth, and even an empty error
    								// element leaves errorText non-null, which counts as a failure
    								// below.
    								if ("error".equals(localName)) {
    									inError = false;
    									loginResult.errorText = content.toString();
  								}
    								else if ("user".equals(localName)) {
    									inUser = false;
  								}
    								else if (inUser && "email".equals(localName)) {
    									inEmail = false;
    									loginResult.email = content.toString();
    								}
    								else if (inUser && "feed-key".equals(localName)) {
    									inFeedKey = false;
    									loginResult.feedKey = content.toString();
    								}
    								else if (inUser && "first-name".equals(localName)) {
    									inFirstName = false;
    									loginResult.firstName = content.toString();
    								}
    								else if (inUser && "last-name".equals(localName)) {
    									inLastName = false;
    									loginResult.lastName = content.toString();
    								}
    								else if (inUser && "account".equals(localName)) {
    									inAccount = false;
    								}
    								else if (inUser && inAccount && "name".equals(localName)) {
    									inLoginName = false;
    									loginResult.loginId = content.toString();
    								}

    								content.setLength(0);
								}

								@Override
								public void startElement(String uri, String localName,
										String qName, Attributes attributes)
										throws SAXException {

    								// With namespace awareness on, localName is the tag name
    								// without any prefix, so prefixed tags still match.
    								if ("error".equals(localName)) {
    									inError = true;
    								}
    								else if ("user".equals(localName)) {
    									inUser = true;
    								}
    								else if (inUser && "email".equals(localName)) {
    									inEmail = true;
    								}
    								else if (inUser && "feed-key".equals(localName)) {
    									inFeedKey = true;
    								}
    								else if (inUser && "first-name".equals(localName)) {
    									inFirstName = true;
    								}
    								else if (inUser && "last-name".equals(localName)) {
    									inLastName = true;
    								}
    								else if (inUser && "account".equals(localName)) {
    									inAccount = true;
    								}
    								else if (inUser && inAccount && "name".equals(localName)) {
    									inLoginName = true;
    								}

								}
    						});

    						// Parsing is synchronous, so loginResult is complete when this
    						// returns.
    						reader.parse(new InputSource(goodIs));

    						// The entered id and email are written back to the fields so that "Try
    						// Again" refills the form with them.
    						if (loginResult.errorText != null) {
    							//report the server's error; main isn't loaded
    							loginEmail = email;
    							loginUserId = userId;
    							showLoginFailureDialog(mainLoader, loginResult.errorText, null);
    						}
    						else {
    							//we need to store the auth stuff...
    							MainApplication app = (MainApplication)getApplication();
    							// The feed key becomes the auth key; any element missing from the
    							// reply stores null.
    							app.setAuthKey(loginResult.feedKey);
    							app.setEmail(loginResult.email);
    							app.setFirstName(loginResult.firstName);
    							app.setLastName(loginResult.lastName);
    							app.setLoginId(loginResult.loginId);
    							
    							//finally we'll load up main if we can...
    					    	try {
    					    		
    					    		loginEmail = email;
    			    				loginPassword = password;
    			    				loginUserId = userId;
    					    		
    					    		// Only a user login writes the props here, so the checkbox
    					    		// choice and the credentials reach disk only after the server
    					    		// accepts them.
    					    		if (launchedByUser) {
    					    			
    					    			CheckBox cbRememberMe = (CheckBox)loginView.findViewById(R.id.checkBoxRememberMe);
    					    			rememberMe = cbRememberMe.isChecked();
    					    			try {
    					    				storeProps();
    					    			}
    					    			catch (Exception ex) { }
    					    		}
    					    		else {
    					    			rememberMe = originalRememberMe;
    					    		}
    					    		loadMain(mainLoader);
    					    	}
    					    	catch (Exception ex) {
    					    		
    					    		// Reached if storing or starting Main throws; an automatic
    					    		// login still opens Main, and a user login gets a failure
    					    		// dialog.
    					    		if (!launchedByUser) {
    					    			//there's nothing we can do here
    					    			rememberMe = originalRememberMe;
    					    			loadMain(mainLoader);
    					    		}
    					    		else {
    					    			
    					    			loginEmail = email;
    					    			loginUserId = userId;
    					    			
        								showLoginFailureDialog(mainLoader, "An error has occurred while attempting to authenticate with the server.  Please try again later.", ex);
    					    		}
    					    	}

    						}
    					}
    					catch (Exception ex) {
    						// Network and parse failures end up here; an automatic login still
    						// opens Main, with the application data as left by resetData.
    						if (!launchedByUser) {
    							//there's nothing we can do here
    							rememberMe = originalRememberMe;
    							loadMain(mainLoader);
    						}
    						else {
    							
    							loginEmail = email;
    							loginUserId = userId;
    							
    							showLoginFailureDialog(mainLoader, "An error has occurred while attempting to authenticate with the server.  Please try again later.", ex);
    						}
    					}
    					finally {
    						// Runs on every path, closing the progress dialog and any stream still
    						// open.
    						workingProgressDialog.dismiss();
    						if (os != null) {
    							try {
    								os.close();
    							}
    							catch (Exception ex) { }
    						}
    						if (goodIs != null) {
    							try {
    								goodIs.close();
    							}
    							catch (Exception ex) { }
    						}
    					}
    				}

    			}.start();
    			
    		}
    		catch (Exception ex) {
    			// Covers failures in building the dialog or starting the thread; the report still
    			// reaches the UI through mainLoader.
    			showLoginFailureDialog(mainLoader, "An error has occurred. Please try again later.", ex);
    		}			
    		
    	}
    }
    
    /**
     * Logs at once, then builds the dialog inside a runnable posted to h, so the worker thread can
     * call this while the dialog is still built on h's thread.
     */
    private void showLoginFailureDialog(Handler h, final String text, Exception ex) {
		Log.e(Root.class.getName(), text, ex);
		h.post(new Runnable() {
			@Override public void run() {

		    	AlertDialog.Builder b = new AlertDialog.Builder(Root.this);
		    	b.setMessage(text);
		    	b.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if (loginFailureDialog != null) {
							loginFailureDialog.dismiss();
						}
						// "Try Again" goes back to the form instead of retrying the request.
						showLogin();
					}
		    	});
		    	b.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						if (loginFailureDialog != null) {
							loginFailureDialog.dismiss();
						}
						// Exit finishes Root itself, which ends this flow.
						Root.this.finish();
					}
		    	});
		    	
		    	loginFailureDialog = b.create();
		    	loginFailureDialog.show();
		    	
			}
		});
    }
    
    /**
     * Clearing mainWasLoaded means the next onResume reloads the props instead of treating this as
     * a return from Main. The form is prefilled with the id, email and remember-me state, but not
     * the password.
     */
    private void showLogin() {

    	mainWasLoaded = false;
    	
		rootLayout.removeAllViews();
	    ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    loginView = this.getLayoutInflater().inflate(R.layout.login, null);
	    rootLayout.addView(loginView, p);
	    ((TextView)loginView.findViewById(R.id.login_user_id)).setText(loginUserId);
	    ((TextView)loginView.findViewById(R.id.login_email)).setText(loginEmail);
	    ((CheckBox)loginView.findViewById(R.id.checkBoxRememberMe)).setChecked(rememberMe);
	    
	    // Tapping the form's background hides the soft keyboard; returning false leaves the touch
	    // unconsumed.
	    loginView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager m = (InputMethodManager) Root.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(loginView.getWindowToken(), 0);
				return false;
			}
		});
	    
	    TextView forgetLink = (TextView)loginView.findViewById(R.id.textViewForgetPasswordLink);
	    String s = "forget password?";
	    SpannableString ss = new SpannableString(s);
	    // The span covers the whole label, so the entire text is the link; LinkMovementMethod
	    // makes it respond to taps.
	    ss.setSpan(new URLSpan("http://service.example/password_resets/new"), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    forgetLink.append(ss);
	    forgetLink.setMovementMethod(LinkMovementMethod.getInstance());
	    forgetLink.setLinkTextColor(Color.rgb(170, 0 ,0));
	    
	    TextView newAccount1Link = (TextView)loginView.findViewById(R.id.textViewNewAccount1);
	    s = "Don't have an account?";
	    ss = new SpannableString(s);
	    ss.setSpan(new URLSpan("http://signup.example/try-it-free"), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    newAccount1Link.append(ss);
	    newAccount1Link.setMovementMethod(LinkMovementMethod.getInstance());
	    newAccount1Link.setLinkTextColor(Color.WHITE);
	    
	    TextView newAccount2Link = (TextView)loginView.findViewById(R.id.textViewNewAccount2);
	    s = "setup a free trial!";
	    ss = new SpannableString(s);
	    ss.setSpan(new URLSpan("http://signup.example/try-it-free"), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    newAccount2Link.append(ss);
	    newAccount2Link.setMovementMethod(LinkMovementMethod.getInstance());
	    newAccount2Link.setLinkTextColor(Color.WHITE);
    }
    
    /**
     * Any failure while saving drops the auth key. Properties rejects null values, so storeProps
     * throws here whenever a credential field is null, for example after loadProps found no file.
     */
    @Override protected void onPause() {
    	super.onPause();
    	
    	try {
    		storeProps();
    	}
    	catch (Exception ex) {
    		((MainApplication)getApplication()).setAuthKey(null);
    	}
    	
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// A true flag means Main was started and the user has now come back to Root.
    	if (this.mainWasLoaded) {
    		//we need to check the app.isLoggedOut property and show login if it's set...
    		if (((MainApplication)getApplication()).isLoggedOut()) {
    			// A logout clears the credentials on disk and all three service caches before the
    			// form is shown.
    			this.rememberMe = false;
    			this.loginEmail = "";
    			this.loginUserId = "";
    			this.loginPassword = "";
    			try {
    				storeProps();
    			}
    			catch (Exception ex) {
    				Log.e(Root.class.getName(), "storage problem");
    			}
        		new LessonService(this).clearCache();
        		new MessageService(this).clearCache();
        		new NewsService(this).clearCache();
        		((MainApplication)getApplication()).setLoggedOut(false);
    			this.showLogin();
    		}
    		else if (((MainApplication)getApplication()).getMainException() != null) {
    			
    			//after an exception in main, clear the caches and show login
        		((MainApplication)getApplication()).setLoggedOut(false);
        		new LessonService(this).clearCache();
        		new MessageService(this).clearCache();
        		new NewsService(this).clearCache();
        		((MainApplication)getApplication()).setMainException(null);
    			this.showLogin();
    		}
    		else {
    			// Main ended without a logout or an error, for example after back was pressed, so
    			// Root closes too.
    			this.finish();
    		}
    	}
    	else {
    		try {
    			loadProps();
    			// All three values must be non-null; after a missing file they are null and the
    			// form is shown. The blank strings written by a logout pass this check, but
    			// remember-me is false then.
    			if (rememberMe && loginUserId != null && loginPassword != null && loginEmail != null) {
    				this.doLogin(false);
    			}
    			else {
    				this.showLogin();
    			}
    		}
    		catch (Exception ex) {
    			// A new Handler made here binds to the UI thread that is running onResume.
    			showLoginFailureDialog(new Handler(), "An error has occurred.  Please try again later.", ex);
    		}
    	}
    	
		
    }

	/**
	 * getProperty returns null for missing keys. A missing file resets the application data and
	 * nulls every field, while other IO errors propagate to onResume.
	 */
	private void loadProps() throws IOException {
		Properties p = new Properties();
		FileInputStream i = null;
		try {
			i = openFileInput(PROPS_FILE_NAME);
			p.load(i);
			rememberMe = "true".equalsIgnoreCase(p.getProperty(P_REMEMBER_ME));
			loginUserId = p.getProperty(P_USER_ID);
			loginPassword = p.getProperty(P_PASS);
			loginEmail = p.getProperty(P_EMAIL);
		}
		catch (FileNotFoundException ex) {
			
			((MainApplication)getApplication()).resetData();
			
			rememberMe = false;
			loginEmail = null;
			loginUserId = null;
			loginPassword = null;
		}
		finally {
			if (i != null) {
				try {
					i.close();
				}
				catch (Exception ex) { }
			}
		}
		
	}
	
	/**
	 * Every call rewrites the whole file with the four current fields, replacing the previous
	 * contents.
	 */
	private void storeProps() throws IOException {
		
		Properties p = new Properties();
		p.setProperty(P_REMEMBER_ME, rememberMe ? "true" : "false");
		p.setProperty(P_USER_ID, loginUserId);
		p.setProperty(P_PASS, loginPassword);
		p.setProperty(P_EMAIL, loginEmail);
		FileOutputStream o = null;
		try {
			o = openFileOutput(PROPS_FILE_NAME, Context.MODE_PRIVATE);
			p.store(o, null);
		}
		finally {
			if (o != null) {
				try {
					o.close();
				}
				catch (Exception ex) {
					
				}
			}
		}
		
	}
	
	/**
	 * rootLayout is null after onDestroy, so a login result that arrives once the activity is gone
	 * starts nothing.
	 */
	private void loadMain(Handler h) {
		if (this.rootLayout != null) {
			try {
				h.post(new Runnable() {
					@Override public void run() {
						mainWasLoaded = true;
						Root.this.startActivity(new Intent(Root.this, Main.class));
					}
				});
			}
			catch (Exception ex) {
				Log.e(this.getClass().getName(), "error", ex);
			}
		}
	}
    
    @Override protected void onDestroy() {
    	super.onDestroy();
    	// Marks the activity as destroyed for loadMain's check.
    	rootLayout = null;
    }
	
	/**
	 * Filled by the SAX handler; fields stay null for elements missing from the reply, and
	 * errorText is non-null only when an error element was present.
	 */
	private static class LoginResult {

		public String email;
		public String feedKey;
		public String firstName;
		public String lastName;
		public String loginId;

		public String errorText;
	}	
}
