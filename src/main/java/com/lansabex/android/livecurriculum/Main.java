/*
 * Starts on a splash view. On the first resume, and on any later resume once the data is over
 * fifteen minutes old, it loads news feeds, lesson schedulings and messages on a background thread
 * using the application's auth key. After a successful load the UI thread replaces the splash with
 * four tabs whose contents are built lazily from those lists. Rows open a lesson, a web page, a
 * message body or a menu action. Logout asks for confirmation, marks the application logged out
 * and finishes.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;

import com.lansabex.android.livecurriculum.lessons.LessonScheduling;
import com.lansabex.android.livecurriculum.lessons.LessonService;
import com.lansabex.android.livecurriculum.messages.MessageItem;
import com.lansabex.android.livecurriculum.messages.MessageService;
import com.lansabex.android.livecurriculum.news.NewsFeed;
import com.lansabex.android.livecurriculum.news.NewsFeedItem;
import com.lansabex.android.livecurriculum.news.NewsService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Main extends Activity {

	private static final String KEY_CALENDAR = "calendar";
	private static final String KEY_NEWS = "news";
	private static final String KEY_MESSAGES = "messages";
	private static final String KEY_MORE = "more";
	
	private static final int DATA_LOAD_STALE_TIME_MS = 1000 * 60 * 15;
	
	public static final String EXTRA_FORCE_RELOAD = "forceReload";
	
	private LinearLayout rootLayout;
	private View mainView;
	
	/**
	 * These fields are written by the loader thread and later read by the tab builders; each stays
	 * null until a load assigns it, and each page builder returns early on null.
	 */
	private List<NewsFeed> newsFeeds;
	private List<LessonScheduling> lessonSchedulings;
	private List<MessageItem> messageItems;
	
	/**
	 * This is true from onCreate until the first resume, so the first resume always loads whatever
	 * dataLoadedAt holds; dataLoadedAt stays zero until a load succeeds.
	 */
	private boolean splashShowing;
	private long dataLoadedAt;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rootLayout.addView(getLayoutInflater().inflate(R.layout.splash, null), layoutParams);
		setContentView(rootLayout);
		splashShowing = true;
	}	
	
	/**
	 * Walks the schedulings in order and adds a formatted date string before any scheduling whose
	 * start differs from the previous one. Two schedulings with the same start followed by a later
	 * one give header, lesson, lesson, header, lesson. Only neighbours are compared, so one header
	 * per date needs the list already ordered by start. Header rows are Strings and are ignored on
	 * click.
	 */
	private void pageLoadLessons(final View v) {
		
		// Copying the field to a local means the null check, the loop and the click handler all
		// see one list even if a reload replaces the field.
		final List<LessonScheduling> lessonSchedulings = this.lessonSchedulings;
		
		if (lessonSchedulings == null) {
			return;
		}
		
		LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.view_part);
		linearLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);
		final List<Object> data = new ArrayList<Object>();
		Date lastDate = null;
		// The pattern gives the full month name, a two-digit day and a four-digit year, in the
		// default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
		if (lessonSchedulings != null && lessonSchedulings.size() > 0) {
			for (LessonScheduling l : lessonSchedulings) {
				// Date.equals compares exact milliseconds, so two starts on the same day at
				// different times get separate headers.
				if (lastDate == null || !lastDate.equals(l.getStartsOn())) {
					lastDate = l.getStartsOn();
					data.add(sdf.format(lastDate));
				}
				data.add(l);
			}
		}
		
		listView.setDividerHeight(1);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object o = data.get(position);
				if (o instanceof LessonScheduling) {
					Intent lessonIntent = new Intent(Main.this, LessonActivity.class);
					lessonIntent.putExtra(LessonActivity.P_LESSON_SCHEDULING, (LessonScheduling)o);
					startActivity(lessonIntent);
				}
			}
		});
		
		LessonListAdapter lessonListAdapter = new LessonListAdapter(this, R.layout.list_item2, data);
		listView.setAdapter(lessonListAdapter);
		linearLayout.addView(listView, layoutParams);
		
	}
	
	/**
	 * Builds the More tab from a plain string row followed by About and Logout actions whose
	 * runnables call the handlers below. Only MoreAction rows react to clicks, and an action
	 * without a runnable does nothing.
	 */
	private void pageLoadMore(View v) {
		LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.view_part);
		linearLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);
		final List<Object> data = new ArrayList<Object>();
		data.add("Help");
		MoreAction moreAction = new MoreAction();
		moreAction.setTitle("About");
		moreAction.setRunnable(new Runnable() {
			public void run() {
				aboutClicked();
			}
		});
		data.add(moreAction);
		moreAction = new MoreAction();
		moreAction.setTitle("Logout");
		moreAction.setRunnable(new Runnable() {
			public void run() {
				logoutClicked();
			}
		});
		data.add(moreAction);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object o = data.get(position);
				if (o instanceof MoreAction) {
					Runnable r = ((MoreAction)o).getRunnable();
					if (r != null) {
						r.run();
					}
				}
			}
		});
		MoreActionListAdapter moreActionListAdapter = new MoreActionListAdapter(this, R.layout.list_item, data);
		listView.setAdapter(moreActionListAdapter);
		linearLayout.addView(listView, layoutParams);
	}

	/**
	 * Each feed with at least one item adds its name as a header row followed by its items; feeds
	 * with null or empty items are left out, header included. An item opens its URL with no title
	 * extra, so the web screen hides its title view.
	 */
	private void pageLoadNews(View v) {
		
		final List<NewsFeed> newsFeeds = this.newsFeeds;
		
		if (newsFeeds == null) {
			return;
		}
		
		LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.view_part);
		linearLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);
		final List<Object> data = new ArrayList<Object>();
		for (NewsFeed feed : newsFeeds) {
			List<NewsFeedItem> items = feed.getItems();
			if (items != null && items.size() > 0) {
				data.add(feed.getName());
				for (NewsFeedItem i : items) {
					data.add(i);
				}
			}
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object o = data.get(position);
				if (o instanceof NewsFeedItem) {
					Intent i = new Intent(Main.this, AppWebKitUrl.class);
					i.putExtra(AppWebKitUrl.P_URL, ((NewsFeedItem)o).getUrl());
					startActivity(i);
				}
			}
		});
		
		NewsFeedListAdapter newsFeedListAdapter = new NewsFeedListAdapter(this, R.layout.list_item, data);
		listView.setAdapter(newsFeedListAdapter);
		linearLayout.addView(listView, layoutParams);
	}
	
	/**
	 * Lists messages without headers; a click passes the message body as HTML to the content
	 * screen under the "content" extra key.
	 */
	private void pageLoadMessages(View v) {
		
		final List<MessageItem> messageItems = this.messageItems;
		
		if (messageItems == null) {
			return;
		}
		
		LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.view_part);
		linearLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);
		final List<Object> data = new ArrayList<Object>();
		for (MessageItem m : messageItems) {
			data.add(m);
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object o = data.get(position);
				if (o instanceof MessageItem) {
					Intent messageIntent = new Intent(Main.this, AppWebKitContent.class);
					messageIntent.putExtra("content", ((MessageItem)o).getBody());
					startActivity(messageIntent);
				}
			}
		});
		
		MessageItemListAdapter messageItemListAdapter = new MessageItemListAdapter(this, R.layout.list_item2, data);
		listView.setAdapter(messageItemListAdapter);
		linearLayout.addView(listView, layoutParams);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The data is stale once now minus fifteen minutes is later than the load time. For
		// example, with a load at 1,000,000 ms, a resume at 1,900,001 ms gives 1,900,001 − 900,000
		// = 1,000,001, which is greater, so it reloads; a resume at 1,900,000 does not.
		if (splashShowing || (System.currentTimeMillis() - DATA_LOAD_STALE_TIME_MS) > dataLoadedAt) {
			splashShowing = false;
			loadData();
		}
	}
	
	private void showLoadFailureDialog(final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Main.this.finish();
			}
		});
		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Main.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Runs on the UI thread after a successful load. It discards whatever rootLayout held, the
	 * splash or the earlier tabs, and inflates fresh tabs, so each tab rebuilds from the new lists
	 * when first shown. The progress dialog is dismissed last.
	 */
	private void dataLoadComplete(final ProgressDialog d) {
		rootLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mainView = getLayoutInflater().inflate(R.layout.main, null);
		rootLayout.addView(mainView, layoutParams);
		TabHost tabs = (TabHost)mainView.findViewById(R.id.main_tabhost);
		tabs.setup();
		addTab(tabs, KEY_CALENDAR, R.string.calendar_text, R.layout.calendar, android.R.drawable.ic_menu_my_calendar);
		addTab(tabs, KEY_NEWS, R.string.news_text, R.layout.news, R.drawable.ic_menu_show_list);
		addTab(tabs, KEY_MESSAGES, R.string.messages_text, R.layout.messages, android.R.drawable.ic_menu_send);
		addTab(tabs, KEY_MORE, R.string.more_text, R.layout.more, android.R.drawable.ic_menu_more);
		tabs.setCurrentTab(0);
		d.dismiss();
	}
	
	/**
	 * The factory picks the page builder by layout id rather than by key; a layout matching none
	 * of the four only shows its inflated view.
	 */
	private void addTab(TabHost tabs, final String key, int resKey, final int viewId, int iconId) {
		Resources resources = getResources();
		String title = resources.getString(resKey);
		tabs.addTab(tabs.newTabSpec(key).
						setIndicator(title, resources.getDrawable(iconId)).
						setContent(new TabContentFactory() {
							public View createTabContent(String tag) {
								View view = getLayoutInflater().inflate(viewId, null);
								if (viewId == R.layout.calendar) {
									pageLoadLessons(view);
								} else if (viewId == R.layout.news) {
									pageLoadNews(view);
								} else if (viewId == R.layout.messages) {
									pageLoadMessages(view);
								} else if (viewId == R.layout.more) {
									pageLoadMore(view);
								}
								return view;
							}
						}));
	}
	
	/**
	 * Shows a non-cancelable dialog, then fetches news, lessons and messages in that order on a
	 * new thread; an exception from any of them skips the rest. Both outcomes are posted through a
	 * Handler created here on the UI thread, because views and dialogs must be touched from that
	 * thread.
	 */
	private void loadData() {
		final ProgressDialog workingProgressDialog = new ProgressDialog(this);
		workingProgressDialog.setMessage("retrieving content...");
		workingProgressDialog.setCancelable(false);
		workingProgressDialog.setIndeterminate(false);
		workingProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
		workingProgressDialog.show();
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				try {
					String authKey = ((MainApplication)getApplication()).getAuthKey();
					newsFeeds = new NewsService(Main.this).getNewsFeeds(authKey);
					lessonSchedulings = new LessonService(Main.this).getLessonSchedulings(authKey);
					messageItems = new MessageService(Main.this).getMessageItems(authKey);
					// The timestamp is set only after all three fetches return; a failure partway
					// still leaves replaced any lists assigned before it.
					dataLoadedAt = System.currentTimeMillis();
					handler.post(new Runnable() {
						public void run() {
							dataLoadComplete(workingProgressDialog);
						}
					});
				} catch (final Exception ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					Log.e(Main.class.getName(), "error occurred while trying to load data: " + sw.toString());
					// On failure this shows a message and records the exception on the application;
					// either button of the message finishes this activity.
					handler.post(new Runnable() {
						public void run() {
							showLoadFailureDialog("An error occurred while retrieving data from the network.  Please try again later.");
							workingProgressDialog.dismiss();
							((MainApplication)getApplication()).setMainException(ex);
						}
					});
				}
			}
		}.start();
	}
	
	public void aboutClicked() {
		startActivity(new Intent(this, About.class));
	}
	
	public void logoutClicked() {
		// Because the dialog is not cancelable, Back cannot dismiss it and the user has to choose
		// Yes or No. Yes flags the application as logged out before finishing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Logging off will remove all content and close the app.  Are you sure you want to log off?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				((MainApplication)getApplication()).setLoggedOut(true);
				Main.this.finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}

}
