/*
 * Recursive XML-to-JSON converter built on the platform pull parser. convertXml2Json moves to the
 * root start tag, and readElement reads one element, calling itself for each child. putChild
 * merges repeated names into arrays, and leafValue types the text of elements without children.
 * Only the root element is read; anything after its end tag is ignored.
 */
package com.alririx.saic.common.utils;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * Turns the recorder's XML replies into JSON:
 * <ul>
 * <li>an element with child elements becomes an object keyed by the children's names
 * (attributes are left out);</li>
 * <li>children repeating a name become an array in document order, even when other names come
 * between them: {@code <Function><Cmd>1</Cmd><Status>0</Status><Cmd>2</Cmd><Status>1</Status></Function>}
 * gives {@code {"Function":{"Cmd":[1,2],"Status":[0,1]}}}; a name seen once stays a single value;</li>
 * <li>a leaf's trimmed text becomes a number when it is a plain integer whose text the number
 * gives back (no sign "+", no leading zeros), otherwise a string ("" when empty).</li>
 * </ul>
 * XML that can't be read gives an empty object.
 */
public class XmlToJson {
	/** 纯整数 (no leading zeros, at most 18 digits, so it fits a long) */
	private static final Pattern PLAIN_INTEGER = Pattern.compile("0|-?[1-9][0-9]{0,17}");

	/**
	 * @return {root name: root value}, or an empty object when xml can't be read (never throws)
	 */
	public static JSONObject convertXml2Json(String xml) {
		if (xml == null) {
			return new JSONObject();
		}
		// Every failure below (parse, I/O, JSON or runtime) ends in an empty object, so callers
		// see an unreadable reply the same as an empty one.
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			// Skips the start-of-document event and any text before the root; a document with no
			// element at all gives an empty object.
			while (event != XmlPullParser.START_TAG) {
				if (event == XmlPullParser.END_DOCUMENT) {
					return new JSONObject();
				}
				event = parser.next();
			}
			JSONObject json = new JSONObject();
			String name = parser.getName();
			json.put(name, readElement(parser));
			return json;
		} catch (XmlPullParserException e) {
			return new JSONObject();
		} catch (IOException e) {
			return new JSONObject();
		} catch (JSONException e) {
			return new JSONObject();
		} catch (RuntimeException e) {
			return new JSONObject();
		}
	}

	/**
	 * Reads the element whose start tag the parser is on, up to its end tag.
	 */
	private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		JSONObject children = null;
		StringBuilder text = new StringBuilder();
		// Each recursive call returns with the parser on that child's end tag, so this loop's
		// next() moves past it. Stopping at the first END_TAG works because nested end tags are
		// consumed by the recursive calls.
		int event = parser.next();
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (children == null) {
					children = new JSONObject();
				}
				String name = parser.getName();
				putChild(children, name, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				// Text is gathered across several TEXT events but kept only when no child element
				// appears, so text mixed with children is dropped.
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the document");
			}
			event = parser.next();
		}
		if (children != null) {
			return children;
		}
		return leafValue(text.toString().trim());
	}

	/**
	 * Adds a child; a second child of the same name turns the entry into an array.
	 */
	private static void putChild(JSONObject parent, String name, Object value) throws JSONException {
		if (!parent.has(name)) {
			parent.put(name, value);
			return;
		}
		// readElement never returns an array, so an array here is one made for repeats
		Object existing = parent.get(name);
		JSONArray array;
		if (existing instanceof JSONArray) {
			array = (JSONArray) existing;
		} else {
			array = new JSONArray();
			array.put(existing);
			parent.put(name, array);
		}
		array.put(value);
	}

	private static Object leafValue(String text) {
		// e.g. "007", "-0" and "+5" stay strings; a limit of 18 digits keeps parseLong from
		// overflowing.
		if (PLAIN_INTEGER.matcher(text).matches()) {
			long number = Long.parseLong(text);
			// Values within int range become Integer, e.g. 2147483647; 3000000000 becomes a Long.
			if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) number);
			}
			return Long.valueOf(number);
		}
		return text;
	}
}
