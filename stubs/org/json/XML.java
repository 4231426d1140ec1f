/*
 * Stand-in for org.json's XML converter: android's org.json has no XML class, and the org.json:json
 * jar loses to android's org.json under Robolectric. Only toJSONObject, which XmlUtil calls.
 */
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

public class XML {

    /**
     * Each element becomes a key of its parent: text alone as a String, attributes and children as
     * a JSONObject (its text under "content"); a repeated element becomes a JSONArray.
     */
    public static JSONObject toJSONObject(String xml) throws JSONException {
        Deque<JSONObject> objects = new ArrayDeque<JSONObject>();
        Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        JSONObject root = new JSONObject();
        objects.push(root);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    JSONObject element = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    objects.push(element);
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    texts.peek().append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    JSONObject element = objects.pop();
                    String text = texts.pop().toString().trim();
                    Object value = element;
                    if (element.length() == 0) {
                        value = text;
                    } else if (text.length() > 0) {
                        element.put("content", text);
                    }
                    JSONObject parent = objects.peek();
                    Object old = parent.opt(parser.getName());
                    if (old == null) {
                        parent.put(parser.getName(), value);
                    } else if (old instanceof JSONArray) {
                        ((JSONArray) old).put(value);
                    } else {
                        parent.put(parser.getName(), new JSONArray().put(old).put(value));
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException(e.getMessage());
        }
        return root;
    }
}
