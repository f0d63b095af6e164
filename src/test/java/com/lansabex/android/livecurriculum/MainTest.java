/*
 * Drives Main under Robolectric through a first load, a failed load, a load served from the cache
 * and a timed reload. The helpers startMain, showTab, waitUntil and goOffline come from
 * StandInTestCase. The shared app object lets each test check the session state Main reads and
 * writes.
 */
package com.lansabex.android.livecurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TabHost;

import com.lansabex.android.livecurriculum.lessons.LessonScheduling;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public class MainTest extends StandInTestCase {

	@Test
	public void loadsBehindProgressDialogThenShowsFourTabs() throws Exception {
		// Main takes the feed key from the application object, so the key is set before the
		// activity is built.
		app.setAuthKey(FEED_KEY);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("retrieving content...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The tab host appears only after loading finishes, so the test polls for it instead of
		// asserting right after setup.
		waitUntil(() -> main.findViewById(R.id.main_tabhost) != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		TabHost tabs = main.findViewById(R.id.main_tabhost);
		// Calendar is the first tab shown, and the loop then checks that each remaining tag
		// selects its tab.
		assertEquals("calendar", tabs.getCurrentTabTag());
		for (String tag : new String[] {"news", "messages", "more"}) {
			tabs.setCurrentTabByTag(tag);
			assertEquals(tag, tabs.getCurrentTabTag());
		}
	}

	@Test
	public void failedLoadWithNoCacheShowsDialogRecordsExceptionAndTryAgainFinishes() throws Exception {
		// the stand-in refuses an unknown feed key
		Main main = startMain("unknown-key");
		assertNotNull(app.getMainException());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An error occurred while retrieving data from the network.  Please try again later.",
				shadowOf(dialog).getMessage().toString());
		// the dialog stays up until the user answers it
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		// Clicking the button and idling the main looper lets the click handler run, and that
		// handler finishes Main.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void failedFetchShowsCachedContent() throws Exception {
		startMain(FEED_KEY);
		// The first start fills the cache files, so after goOffline the second start's failed
		// fetches fall back to them.
		goOffline();
		Main main = startMain(FEED_KEY);
		assertFalse(main.isFinishing());
		ListView calendar = showTab(main, "calendar");
		// Position 1 is read because position 0 holds the day header row.
		assertEquals("The Good Shepherd", ((LessonScheduling) calendar.getItemAtPosition(1)).getName());
	}

	// instrumented, Main reads the time from Robolectric's clock
	@Config(instrumentedPackages = "com.lansabex.android.livecurriculum")
	@Test
	public void reloadsWhenResumedMoreThanFifteenMinutesAfterLoad() throws Exception {
		app.setAuthKey(FEED_KEY);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		waitUntil(() -> controller.get().findViewById(R.id.main_tabhost) != null);
		Dialog firstLoad = ShadowDialog.getLatestDialog();

		// At 14 minutes the reload window has not passed, so resuming keeps the same dialog; 2
		// more minutes make 16, past 15, and a new loading dialog appears.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
		controller.pause().resume();
		assertSame(firstLoad, ShadowDialog.getLatestDialog());

		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		controller.pause().resume();
		assertNotSame(firstLoad, ShadowDialog.getLatestDialog());
		assertEquals("retrieving content...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
