/*
 * Sets up Robolectric tests so that the app's https calls reach ServiceStandIn through its local
 * proxy. The proxy starts once per test class, and its certificate is trusted across the JVM. Each
 * test then points the https proxy properties back at the proxy, so goOffline does not carry over
 * into the next test.
 */
package com.lansabex.android.livecurriculum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServiceStandIn;

/**
 * Runs the app against the service stand-in, reached as https://www.service.example through the
 * JVM's https proxy settings, with the stand-in's certificate trusted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {

	/** The feed key of the stand-in's user (stubs/service-data.xml). */
	protected static final String FEED_KEY = "k-7f3a91";

	/**
	 * Closing it in stopStandIn makes its accept loop fail, which also stops the https server
	 * behind it.
	 */
	private static ServerSocket proxy;

	protected MainApplication app;

	@BeforeClass
	public static void startStandIn() throws Exception {
		proxy = ServiceStandIn.start(0);
		// The trust managers come only from ServiceStandIn's key store, so every default
		// HttpsURLConnection now trusts just that certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(ServiceStandIn.keyStore());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		proxy.close();
	}

	@Before
	public void useStandIn() {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		useProxyPort(proxy.getLocalPort());
	}

	/** Points the app at a port where nothing answers. */
	protected static void goOffline() throws Exception {
		// The port is bound and then released when the try ends, so connections made through the
		// proxy setting are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			useProxyPort(closed.getLocalPort());
		}
	}

	private static void useProxyPort(int port) {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
	}

	/** Runs what background threads post to the main thread until done holds. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// This runs at most 500 rounds of 20 ms, about ten seconds. Each idle() runs what
		// background threads have posted to the main looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts Main as Root does after a login with that key, and waits for its load to end. */
	protected Main startMain(String authKey) throws InterruptedException {
		app.setAuthKey(authKey);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A recorded error also ends the wait, so callers must check getMainException themselves.
		waitUntil(() -> app.getMainException() != null || main.findViewById(R.id.main_tabhost) != null);
		return main;
	}

	/** Shows a tab of Main and returns its list. */
	protected static ListView showTab(Main main, String tag) {
		TabHost tabs = main.findViewById(R.id.main_tabhost);
		tabs.setCurrentTabByTag(tag);
		// This assumes the list is the first child of the tab's view_part.
		return (ListView) ((ViewGroup) tabs.getCurrentView().findViewById(R.id.view_part)).getChildAt(0);
	}

	protected static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}
}
