/*
 * Turns a flat XML map of named string entries into a HashMap. It walks the pull-parser events
 * from the start of the document to its end and keeps only string elements.
 */
package com.talribex.udid;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class XmlMapReader {
    /**
     * Reads {@code <map><string name="k">v</string>...</map>} into a map of k to v. Other elements
     * are ignored; the stream is not closed.
     */
    public static HashMap<String, String> readMapXml(InputStream in) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration or use its default.
        parser.setInput(in, null);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                // nextText leaves the parser on the matching END_TAG, so the next() below moves
                // past it; a string element that holds a child element makes it throw
                // XmlPullParserException.
                String value = parser.nextText();
                if (name != null) {
                    // A repeated name keeps the last value, and entries without a name attribute
                    // are dropped.
                    map.put(name, value);
                }
            }
            event = parser.next();
        }
        return map;
    }
}
