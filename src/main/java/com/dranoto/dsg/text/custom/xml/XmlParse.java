/*
 * Builds a Node tree from an XmlPullParser in a single pass over its events. A cursor node tracks
 * the open element. Each start tag creates a child of the cursor, filled with its name and
 * attributes, and that child becomes the new cursor. Each end tag moves the cursor back to its
 * parent. Text events are ignored, and at the end of the document the first top-level element is
 * returned.
 */
package com.dranoto.dsg.text.custom.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParse {
	private final static String TAG = "com.dranoto.dsg.mmap.api.xml.XmlParse";

	private XmlPullParser parser;

	/**
	 * A nameless placeholder whose first child is the document's root element.
	 */
	private Node root = new Node();

	public XmlParse(XmlPullParser parser) {
		this.parser = parser;
	}

	public Node parse() throws IOException, XmlPullParserException {
		Node last = root;

		while (true) {
			parser.next();
			switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				Node node = new Node();
				fillNode(node);
				node.parent = last;
				last.childNodes.add(node);
				last = node;
				break;
			case XmlPullParser.END_TAG:
				last = last.parent;
				break;
			case XmlPullParser.END_DOCUMENT:
				// If no element was ever opened, root has no children and get(0) throws
				// IndexOutOfBoundsException.
				return root.childNodes.get(0);
			}
		}
	}

	private void fillNode(Node n) {
		n.name = parser.getName();

		int attributeCount = parser.getAttributeCount();

		for (int i = 0; i < attributeCount; i++) {
			String key = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			n.attributes.put(key, value);
		}
	}
}
