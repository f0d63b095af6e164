/*
 * Displays one lesson scheduling, received as a serialized intent extra, as three tabs whose
 * contents are built only when each tab is first shown. Each tab takes one of the scheduling's
 * first three content entries and lists its blocks. Tapping a scripture block turns its HTML into
 * plain verse text and opens a passage search in the web screen. Other blocks pass their raw
 * content to the content screen. Cookie syncing runs only between resume and pause.
 */
package com.lansabex.android.livecurriculum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;

import com.lansabex.android.livecurriculum.lessons.LessonContent;
import com.lansabex.android.livecurriculum.lessons.LessonContentBlock;
import com.lansabex.android.livecurriculum.lessons.LessonScheduling;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LessonActivity extends Activity {
	
	/**
	 * These are the tab tags; the content factory in addTab compares against them to choose which
	 * content entry a tab shows.
	 */
	private static final String KEY_PREP = "prep";
	private static final String KEY_BEFORE_AND_AFTER = "beforeAndAfter";
	private static final String KEY_LESSON_GUIDE = "lessonGuide";
	
	/**
	 * The URL-encoded verse text is appended to this prefix to form the search address.
	 */
	private static final String BIBLE_GATEWAY_URL_PREFIX = "http://mobile.biblegateway.com/passage/?search=";
	
	public static final String P_LESSON_SCHEDULING = "lessonScheduling";
	
	private TabHost tabs;
	
	private LessonScheduling lessonScheduling;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lesson);
		tabs = (TabHost)findViewById(R.id.lesson_tabhost);
		tabs.setup();
		// This has to be set before the tabs are added, because showing a tab runs its content
		// factory, which reads this field.
		this.lessonScheduling = (LessonScheduling)getIntent().getExtras().getSerializable(P_LESSON_SCHEDULING);
		addTab(KEY_PREP, R.string.prep_text, R.layout.webkit, R.drawable.ic_menu_cc);
		addTab(KEY_BEFORE_AND_AFTER, R.string.before_and_after_text, R.layout.webkit, android.R.drawable.sym_action_chat);
		addTab(KEY_LESSON_GUIDE, R.string.lesson_guide_text, R.layout.webkit, android.R.drawable.ic_menu_edit);
		tabs.setCurrentTab(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	/**
	 * The factory runs once per tab, when the tab is first displayed. The key selects content
	 * index 0, 1 or 2, so the scheduling needs at least three content entries or get throws. An
	 * entry can be null, and pageLoad then leaves the inflated layout empty.
	 */
	private void addTab(final String key, int resKey, final int viewId, int iconId) {
		Resources resources = getResources();
		String title = resources.getString(resKey);
		tabs.addTab(tabs.newTabSpec(key).
						setIndicator(title, resources.getDrawable(iconId)).
						setContent(new TabContentFactory() {
							public View createTabContent(String tag) {
								View view = getLayoutInflater().inflate(viewId, null);
								if (KEY_PREP.equals(key)) {
									pageLoad(view, "Leadership Preparation", lessonScheduling.getContents().get(0));
								} else if (KEY_BEFORE_AND_AFTER.equals(key)) {
									pageLoad(view, "Before & After", lessonScheduling.getContents().get(1));
								} else if (KEY_LESSON_GUIDE.equals(key)) {
									pageLoad(view, "Lesson Guide", lessonScheduling.getContents().get(2));
								}
								return view;
							}
						}));
	}
	
	/**
	 * Turns an HTML fragment into plain verse text. Null or empty input gives an empty string.
	 * Otherwise a SAX parse keeps only text nodes, with a space after each closing tag, and trims
	 * the result. If parsing fails, the result is the text between the last opening p tag and the
	 * first closing p tag after it, trimmed. For example, "<p>x</p><p>Gen 1:1 & 2</p>" fails as
	 * XML because of the bare ampersand, and falls back to "Gen 1:1 & 2".
	 */
	private String extractVerse(String html) {
		String val = "";
		if (html == null) {
			val = "";
		} else if (html.equals("")) {
			val = "";
		} else {
			final StringBuilder content = new StringBuilder();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(new DefaultHandler() {
					@Override
					public void characters(char[] ch, int start, int length)
							throws SAXException {
						// characters can be called several times for one text node, so each piece
						// is appended rather than replacing the last.
						content.append(String.valueOf(ch, start, length));
					}
					@Override
					public void endElement(String uri, String localName,
							String qName) throws SAXException {
						// This keeps adjacent elements apart: "<b>John</b><i>3:16</i>" gives "John
						// 3:16 " before the trim instead of "John3:16".
						content.append(" ");
					}
					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
							throws SAXException {
						// do nothing, elements are stripped
					}
				});
				// One root element lets fragments with several elements or bare text parse as XML.
				// &nbsp; is replaced because XML does not predefine that entity. For example,
				// "<p>John 3:16&nbsp;</p>" gives "John 3:16" after trim.
				reader.parse(new InputSource(new StringReader("<body>" + html.replaceAll("&nbsp;", " ") + "</body>")));
				val = content.toString().trim();
			} catch (Exception ex) {
				// This message remains the result only if the fallback below throws as well.
				val = "unable to parse verse";
				try {
					if (html == null) {
						html = "";
					}
					int lastParagraphStart = html.toLowerCase().lastIndexOf("<p>");
					if (lastParagraphStart >= 0) {
						// The offset of 3 skips the characters of the opening tag itself.
						html = html.substring(lastParagraphStart + 3);
					}
					int lastParagraphEnd = html.toLowerCase().indexOf("</p>");
					if (lastParagraphEnd >= 0) {
						html = html.substring(0, lastParagraphEnd);
					}
					val = html.trim();
				} catch (Exception ex2) {}
			}

		}
		return val;
	}
	
	/**
	 * Replaces the inflated tab layout's children with a list of the content's blocks. The adapter
	 * and the click handler share one data list, so a click position indexes the block shown in
	 * that row. The inflated root has to be a LinearLayout. A null block list gives an empty list.
	 */
	private void pageLoad(final View v, final String tabTitle, final LessonContent lessonContent) {
		if (lessonContent == null) {
			return;
		}
		final List<LessonContentBlock> lessonContentBlocks = lessonContent.getContentBlocks();
		final LinearLayout linearLayout = (LinearLayout)v;
		linearLayout.removeAllViews();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final ListView listView = new ListView(this);
		final List<Object> data = new ArrayList<Object>();
		if (lessonContentBlocks != null) {
			for (LessonContentBlock c : lessonContentBlocks) {
				data.add(c);
			}
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Object o = data.get(position);
				if (o instanceof LessonContentBlock) {
					String name = ((LessonContentBlock)o).getName();
					if (name == null) {
						name = "";
					}
					// Only these two exact names count as scripture; any other name, including a
					// null name mapped to empty, opens the block's content as HTML.
					if (name.equals("Primary Scripture") || name.equals("Secondary Scriptures")) {
						Intent i = new Intent(LessonActivity.this, AppWebKitUrl.class);
						String verse = extractVerse(((LessonContentBlock)o).getContent());
						i.putExtra(AppWebKitUrl.P_URL, BIBLE_GATEWAY_URL_PREFIX + URLEncoder.encode(verse));
						// The same extracted verse feeds both the search and the title, so an
						// empty or fallback result shows in both places.
						i.putExtra(AppWebKitUrl.P_TITLE, name + ": " + verse);
						startActivity(i);
					} else {
						Intent i = new Intent(LessonActivity.this, AppWebKitContent.class);
						i.putExtra("content", ((LessonContentBlock)o).getContent());
						startActivity(i);
					}
				}
			}
		});
		
		LessonContentBlockListAdapter lessonContentBlockListAdapter = new LessonContentBlockListAdapter(this, R.layout.list_item, data);
		listView.setAdapter(lessonContentBlockListAdapter);
		linearLayout.addView(listView, layoutParams);
		
	}
	
}
