/*
 * Loads the HTML string passed in the intent's "content" extra into a full-screen WebView with no
 * title bar, as the messages tab and HTML lesson blocks do.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * Shows the HTML of the "content" extra in a WebView.
 */
public class AppWebKitContent extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_web_kit_content);
		
		WebView webView = (WebView)findViewById(R.id.web_engine);
		webView.loadDataWithBaseURL(null, getIntent().getExtras().getString("content"), "text/html", "UTF-8", null);
	}

}
