package com.lansabex.android.livecurriculum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServiceStandIn;

/**
 * Runs the app against the service stand-in, reached as www.service.example through the JVM's
 * http proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {

	/** The feed key of the stand-in's user (stubs/service-data.xml). */
	protected static final String FEED_KEY = "k-7f3a91";

	private static HttpServer server;

	protected MainApplication app;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = ServiceStandIn.start(0);
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	@Before
	public void useStandIn() {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		useProxyPort(server.getAddress().getPort());
	}

	/** Points the app at a port where nothing answers. */
	protected static void goOffline() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			useProxyPort(closed.getLocalPort());
		}
	}

	private static void useProxyPort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs what background threads post to the main thread until done holds. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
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
		waitUntil(() -> main.isFinishing() || main.findViewById(R.id.main_tabhost) != null);
		return main;
	}

	/** Shows a tab of Main and returns its list. */
	protected static ListView showTab(Main main, String tag) {
		TabHost tabs = main.findViewById(R.id.main_tabhost);
		tabs.setCurrentTabByTag(tag);
		return (ListView) ((ViewGroup) tabs.getCurrentView().findViewById(R.id.view_part)).getChildAt(0);
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
