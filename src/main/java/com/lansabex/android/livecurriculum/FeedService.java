/*
 * Downloads a feed's XML for a feed key, hands the bytes to the subclass's read, and on success
 * saves those same bytes as the feed's private cache file. When any step of fetching, parsing or
 * caching throws, load parses the cached copy instead, and rethrows the original failure only when
 * no cache file exists. Subclasses build their result with parse and a FeedHandler, whose start
 * and end callbacks receive element local names and each element's text.
 */
package com.lansabex.android.livecurriculum;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches one of the service's feeds for a feed key and parses it. The last good answer is kept
 * as the feed's cache file and is read instead when a later fetch fails.
 */
public abstract class FeedService<T> {

	/**
	 * The first %s is the feed name and the second is the URL-encoded key, so the lessons feed is
	 * requested as lessons.xml.
	 */
	private static final String FEED_URL = "https://www.service.example/%s.xml?feed_key=%s";
	
	private final Context context;
	private final String feedName;
	private final String cacheFileName;
	
	protected FeedService(Context context, String feedName) {
		this.context = context;
		this.feedName = feedName;
		// The cache file takes the feed's name, for example lessons.xml for the lessons feed,
		// which clearCache later deletes.
		this.cacheFileName = feedName + ".xml";
	}
	
	protected abstract T read(InputStream in) throws Exception;
	
	/**
	 * Throws the fetch's exception when the fetch fails and there is no cache.
	 */
	protected T load(String authKey) throws Exception {
		try {
			URL url = new URL(String.format(FEED_URL, feedName, URLEncoder.encode(authKey, "UTF-8")));
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			// The whole body is buffered so the same bytes can be parsed and then written to the
			// cache unchanged.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			InputStream is = urlConnection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = is.read(buffer)) != -1; ) {
					data.write(buffer, 0, n);
				}
			}
			finally {
				is.close();
			}
			// Parsing runs before caching, so a response that fails to parse goes to the catch and
			// never replaces the last good cache.
			T result = read(new ByteArrayInputStream(data.toByteArray()));
			FileOutputStream o = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
			try {
				data.writeTo(o);
			}
			finally {
				o.close();
			}
			return result;
		}
		catch (Exception ex) {
			InputStream cache;
			try {
				cache = context.openFileInput(cacheFileName);
			}
			catch (FileNotFoundException noCache) {
				// Rethrows the fetch or parse failure rather than FileNotFoundException, so the
				// caller sees why the network load failed.
				throw ex;
			}
			try {
				return read(cache);
			}
			finally {
				cache.close();
			}
		}
	}
	
	public void clearCache() {
		context.deleteFile(cacheFileName);
	}
	
	protected static void parse(InputStream in, FeedHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which is the name the handlers
		// compare.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(in));
	}
	
	/**
	 * Hands each element's name to start and its name and text to end.
	 */
	protected abstract static class FeedHandler extends DefaultHandler {
		
		private StringBuilder content = new StringBuilder();
		
		protected void start(String name) { }
		
		protected abstract void end(String name, String text) throws Exception;
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			content.append(ch, start, length);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Text is cleared on every start and end tag, so a parent's end sees only the text
			// written after its last child closed.
			content.setLength(0);
			start(localName);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				end(localName, content.toString());
			}
			catch (Exception ex) {
				throw new SAXException(ex);
			}
			content.setLength(0);
		}
	}
	
}
