/*
 * Drives Root, the login screen, through each outcome of a login and checks what ends up in the
 * application's session and in the files directory. Root starts Main only by sending an intent, so
 * tests capture that intent with waitForMain and build Main from it themselves. Where a test later
 * returns to Root, it pauses and stops Root first, so that a restart and resume show the screen a
 * user would come back to.
 */
package com.lansabex.android.livecurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lansabex.android.livecurriculum.news.NewsService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class RootTest extends StandInTestCase {

	/**
	 * Contains & and <, characters that need escaping whenever the password is placed inside XML.
	 */
	private static final String PASSWORD = "faith&<hope";

	/**
	 * Fills every login field and submits; rememberMe decides whether the next Root start skips
	 * the form.
	 */
	private void fillLogin(Root root, String password, boolean rememberMe) {
		((TextView) root.findViewById(R.id.login_user_id)).setText("grace");
		((TextView) root.findViewById(R.id.login_email)).setText("jane@grace.example");
		((TextView) root.findViewById(R.id.login_password)).setText(password);
		((CheckBox) root.findViewById(R.id.checkBoxRememberMe)).setChecked(rememberMe);
		root.findViewById(R.id.login_submit).performClick();
	}

	private static Intent waitForMain(Root root) throws InterruptedException {
		// Login finishes off the main thread, so this polls until a start is queued, then takes it
		// off the queue so the next call sees only a later start.
		waitUntil(() -> shadowOf(root).peekNextStartedActivity() != null);
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void startShowsSplashThenLoginForm() {
		// Only create has run here, so the splash is checked before start and resume replace it
		// with the login form.
		ActivityController<Root> controller = Robolectric.buildActivity(Root.class).create();
		Root root = controller.get();
		assertNotNull(root.findViewById(R.id.splash_view));
		controller.start().resume();
		assertNull(root.findViewById(R.id.splash_view));
		assertNotNull(root.findViewById(R.id.login_password));
		assertEquals("forget password?", ((TextView) root.findViewById(R.id.textViewForgetPasswordLink)).getText().toString());
		assertEquals("Don't have an account?", ((TextView) root.findViewById(R.id.textViewNewAccount1)).getText().toString());
		assertEquals("setup a free trial!", ((TextView) root.findViewById(R.id.textViewNewAccount2)).getText().toString());
	}

	@Test
	public void goodLoginStoresSessionAndStartsMain() throws Exception {
		Root root = Robolectric.buildActivity(Root.class).setup().get();
		fillLogin(root, PASSWORD, false);
		waitForMain(root);
		// The user typed none of these names, so they must come from the details in the login
		// answer.
		assertEquals(FEED_KEY, app.getAuthKey());
		assertEquals("Jane", app.getFirstName());
		assertEquals("Smith", app.getLastName());
		assertEquals("grace", app.getLoginId());
	}

	@Test
	public void wrongPasswordShowsServiceErrorAndTryAgainKeepsUserIdAndEmail() throws Exception {
		Root root = Robolectric.buildActivity(Root.class).setup().get();
		fillLogin(root, "wrong", false);
		// the failure dialog follows the "authenticating..." one
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The user id, email or password is not valid.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(root).peekNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("grace", ((TextView) root.findViewById(R.id.login_user_id)).getText().toString());
		assertEquals("jane@grace.example", ((TextView) root.findViewById(R.id.login_email)).getText().toString());
		// The password is cleared for the retry, while the user id and email are kept.
		assertEquals("", ((TextView) root.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void rememberedLoginStartsMainWithoutForm() throws Exception {
		Root first = Robolectric.buildActivity(Root.class).setup().get();
		fillLogin(first, PASSWORD, true);
		waitForMain(first);
		// resetData empties the session, so the second Root can only start Main from what the
		// first login remembered.
		app.resetData();

		Root next = Robolectric.buildActivity(Root.class).setup().get();
		// With a remembered login the form is never inflated, so its field is absent.
		assertNull(next.findViewById(R.id.login_user_id));
		waitForMain(next);
		assertEquals(FEED_KEY, app.getAuthKey());
	}

	@Test
	public void logoutClearsCredentialsAndCachesAndShowsEmptyLogin() throws Exception {
		ActivityController<Root> controller = Robolectric.buildActivity(Root.class).setup();
		fillLogin(controller.get(), PASSWORD, true);
		Intent mainIntent = waitForMain(controller.get());
		// Root is paused and stopped so that restart and resume later model returning to it after
		// Main finishes.
		controller.pause().stop();
		Main main = Robolectric.buildActivity(Main.class, mainIntent).setup().get();
		waitUntil(() -> main.findViewById(R.id.main_tabhost) != null);
		// The lessons cache shows that a load happened, so the later checks prove that logout
		// removed it.
		assertTrue(new File(app.getFilesDir(), "lessons.xml").exists());

		ListView more = showTab(main, "more");
		// Position 2 of the More list is logout; 0 is the Help header and 1 opens About.
		more.performItemClick(null, 2, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(main.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());

		controller.restart().resume();
		Root root = controller.get();
		assertEquals("", ((TextView) root.findViewById(R.id.login_user_id)).getText().toString());
		assertEquals("", ((TextView) root.findViewById(R.id.login_email)).getText().toString());
		assertFalse(((CheckBox) root.findViewById(R.id.checkBoxRememberMe)).isChecked());
		// All three feed caches must be gone, not only the lessons file checked above.
		for (String cache : new String[] {"lessons.xml", "news.xml", "messages.xml"}) {
			assertFalse(cache, new File(app.getFilesDir(), cache).exists());
		}
		// nothing is remembered for the next start
		assertNotNull(Robolectric.buildActivity(Root.class).setup().get().findViewById(R.id.login_user_id));
	}

	@Test
	public void mainFailureClearsCachesAndShowsLogin() throws Exception {
		Root first = Robolectric.buildActivity(Root.class).setup().get();
		fillLogin(first, PASSWORD, true);
		waitForMain(first);
		// Fetching news while online leaves news.xml on disk, so its later absence shows that the
		// failure path cleared the caches.
		new NewsService(app).getNewsFeeds(FEED_KEY);
		goOffline();

		// offline, the remembered login still starts Main; with no lessons cached its load fails
		ActivityController<Root> controller = Robolectric.buildActivity(Root.class).setup();
		Intent mainIntent = waitForMain(controller.get());
		controller.pause().stop();
		Main main = Robolectric.buildActivity(Main.class, mainIntent).setup().get();
		// The test polls for the exception Main records in the application, then answers the error
		// dialog.
		waitUntil(() -> app.getMainException() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());

		controller.restart().resume();
		assertNotNull(controller.get().findViewById(R.id.login_user_id));
		// Back at the login form, the recorded exception is cleared and the news cache is gone.
		assertNull(app.getMainException());
		assertFalse(new File(app.getFilesDir(), "news.xml").exists());
	}
}
