/*
 * Shows a web page whose address and optional title arrive as intent extras. Link clicks stay
 * inside the web view, page load progress drives the window progress bar, and the Back key steps
 * back through page history before it leaves the activity.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class AppWebKitUrl extends Activity {
	
	/**
	 * Callers use these extra keys; a missing or empty title hides the title view instead of
	 * showing blank space.
	 */
	public final static String P_URL = "url";
	public final static String P_TITLE = "title";
	
	private WebView webView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress feature has to be requested before setContentView, and setProgress below
        // only shows anything because of it.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.app_web_kit_url);
        
        // getExtras returns null for an intent with no extras, so callers must always supply at
        // least the url extra.
        String url = getIntent().getExtras().getString(P_URL);
        String title = getIntent().getExtras().getString(P_TITLE);
        
        TextView txtTitle = (TextView)findViewById(R.id.app_web_kit_url_title);
        if (title == null || title.equals("")) {
        	txtTitle.setVisibility(View.GONE);
        } else {
        	txtTitle.setText(title);
        }
        
        webView = (WebView) findViewById(R.id.web_engine);
        // Loading the address in this view and returning true keeps followed links here rather
        // than handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	    view.loadUrl(url);
        	    return true;
        	}
        });
        final Handler handler = new Handler();
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, final int progress) {
				handler.post(new Runnable() {
					public void run() {
						// WebView progress runs 0 to 100 and the window progress bar runs 0 to
						// 10000, so 50 percent becomes 5000.
						AppWebKitUrl.this.setProgress(progress * 100);
					}
				});
			}
		});
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.loadUrl(url);
        
	}

}
