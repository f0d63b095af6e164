/*
 * Walks each screen reached from Main's tabs, checking list rows by their top text and following
 * clicks through the intents they start. Robolectric does not launch started activities by itself,
 * so each test takes the next started intent, checks its target class, and builds that activity
 * from the intent. Lesson, web page, content and About screens are reached this way from the
 * calendar, news, messages and more tabs.
 */
package com.lansabex.android.livecurriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lansabex.android.livecurriculum.lessons.LessonScheduling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends StandInTestCase {

	/**
	 * Takes the next started intent off the queue, so two calls in a row check two separate
	 * starts.
	 */
	private static Intent nextStarted(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ListView currentList(TabHost lessonTabs) {
		// Each lesson tab's current view is a group whose first child is the block list.
		return (ListView) ((ViewGroup) lessonTabs.getCurrentView()).getChildAt(0);
	}

	/**
	 * Reads a row's top line as RowListAdapter drew it, which for a header is the header string
	 * itself.
	 */
	private static String topText(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.listitemtoptext)).getText().toString();
	}

	@Test
	public void calendarTabShowsLessonsUnderTheirDayAndOpensOne() throws Exception {
		Main main = startMain(FEED_KEY);
		ListView calendar = showTab(main, "calendar");
		// two lessons on one day share a header
		assertEquals(5, calendar.getCount());
		// The 5 rows are two day headers and three lessons: the first day holds two lessons at 1
		// and 2, so the second day's header sits at 3 and its lesson at 4.
		assertEquals("December 20, 2026", topText(calendar, 0));
		assertEquals("The Good Shepherd", topText(calendar, 1));
		assertEquals("Lost and Found", topText(calendar, 2));
		assertEquals("December 27, 2026", topText(calendar, 3));

		// A header click starts nothing, while a lesson click passes the whole scheduling as a
		// serialized extra.
		calendar.performItemClick(null, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		calendar.performItemClick(null, 1, 0);
		LessonScheduling lesson = (LessonScheduling) nextStarted(main, LessonActivity.class)
				.getSerializableExtra(LessonActivity.P_LESSON_SCHEDULING);
		assertEquals("The Good Shepherd", lesson.getName());
	}

	@Test
	public void lessonTabsListTheirBlocksAndOpenScriptureOrHtml() throws Exception {
		// Root, the launcher, sets up the cookie sync that the lesson screen uses
		Robolectric.buildActivity(Root.class).create();
		Main main = startMain(FEED_KEY);
		showTab(main, "calendar").performItemClick(null, 1, 0);
		LessonActivity lesson = Robolectric.buildActivity(LessonActivity.class, nextStarted(main, LessonActivity.class)).setup().get();
		TabHost tabs = lesson.findViewById(R.id.lesson_tabhost);
		String[] firstBlocks = {"Primary Scripture", "Welcome Game", "Secondary Scriptures"};
		// Tabs are visited from last to first, so the loop ends on tab 0, the prep tab the rest of
		// the test uses.
		for (int i = 2; i >= 0; i--) {
			tabs.setCurrentTab(i);
			assertEquals(firstBlocks[i], topText(currentList(tabs), 0));
		}
		ListView prep = currentList(tabs);

		// Prep's first block is a scripture reference, opened as a web page titled with the block
		// name and reference; its second block is HTML, opened in AppWebKitContent.
		prep.performItemClick(null, 0, 0);
		Intent scripture = nextStarted(lesson, AppWebKitUrl.class);
		// The reference is URL-encoded into the query, so the space becomes + and the colon
		// becomes %3A.
		assertEquals("http://mobile.biblegateway.com/passage/?search=John+3%3A16", scripture.getStringExtra(AppWebKitUrl.P_URL));
		AppWebKitUrl page = Robolectric.buildActivity(AppWebKitUrl.class, scripture).setup().get();
		TextView title = page.findViewById(R.id.app_web_kit_url_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Primary Scripture: John 3:16", title.getText().toString());

		prep.performItemClick(null, 1, 0);
		AppWebKitContent content = Robolectric.buildActivity(AppWebKitContent.class, nextStarted(lesson, AppWebKitContent.class)).setup().get();
		WebView webView = content.findViewById(R.id.web_engine);
		// The block's HTML reaches the WebView unchanged through the content extra.
		assertEquals("<p>Read the passage twice.</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void newsTabShowsItemsUnderTheirFeedAndOpensTheUrlUntitled() throws Exception {
		Main main = startMain(FEED_KEY);
		ListView news = showTab(main, "news");
		assertEquals("Curriculum News", topText(news, 0));
		assertEquals("Spring units are out", topText(news, 1));

		news.performItemClick(null, 1, 0);
		AppWebKitUrl page = Robolectric.buildActivity(AppWebKitUrl.class, nextStarted(main, AppWebKitUrl.class)).setup().get();
		// A news page is opened without a title, so the title view is hidden, unlike on the
		// scripture page.
		assertEquals(View.GONE, page.findViewById(R.id.app_web_kit_url_title).getVisibility());
		assertEquals("http://news.service.example/spring-units", shadowOf((WebView) page.findViewById(R.id.web_engine)).getLastLoadedUrl());
	}

	@Test
	public void messagesTabOpensTheBody() throws Exception {
		Main main = startMain(FEED_KEY);
		ListView messages = showTab(main, "messages");
		assertEquals("Room change", topText(messages, 0));

		messages.performItemClick(null, 0, 0);
		// The message body is passed as the content extra, the HTML that AppWebKitContent loads.
		assertEquals("<p>We meet in room 4.</p>", nextStarted(main, AppWebKitContent.class).getStringExtra("content"));
	}

	@Test
	public void moreTabOpensAboutAndAsksBeforeLogout() throws Exception {
		Main main = startMain(FEED_KEY);
		ListView more = showTab(main, "more");
		assertEquals("Help", topText(more, 0));
		// Help is a header row, so clicking it starts nothing.
		more.performItemClick(null, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());

		more.performItemClick(null, 1, 0);
		About about = Robolectric.buildActivity(About.class, nextStarted(main, About.class)).setup().get();
		assertEquals("LIVE is a Curriculum Publisher Co resource.", ((TextView) about.findViewById(R.id.about_text2)).getText().toString());
		((ViewGroup) about.findViewById(R.id.about_text2).getParent()).getChildAt(1).performClick();
		assertTrue(about.isFinishing());

		more.performItemClick(null, 2, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// Logout only asks at this point, and Main keeps running until the dialog is confirmed.
		assertFalse(main.isFinishing());
	}

	@Test
	public void backGoesBackInThePageHistoryFirst() {
		Intent intent = new Intent().putExtra(AppWebKitUrl.P_URL, "http://news.service.example/");
		AppWebKitUrl page = Robolectric.buildActivity(AppWebKitUrl.class, intent).setup().get();
		WebView webView = page.findViewById(R.id.web_engine);
		// With page history available, back goes to the WebView's goBack and onKeyDown reports the
		// key as handled.
		shadowOf(webView).setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}
}
