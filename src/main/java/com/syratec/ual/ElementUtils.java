/*
 * Reads and edits DOM configuration elements. Lookups use getElementsByTagName, which searches all
 * descendants, not only direct children. getTagElement is the shared lookup for the attribute
 * helpers: no match gives null, one match gives the element, and more than one throws
 * InvalidDocumentException. So when the tag is absent, getTagAttributeValue returns null and
 * setAttribute and deleteAttribute do nothing.
 */
package com.syratec.ual;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ElementUtils {
	private static final String ERR_FMT = "Invalid property key={0} value {1}";

	/**
	 * Maps each matching element's name attribute to its value attribute. DOM getAttribute yields
	 * "" for a missing attribute, so a missing value is stored as "" and a missing name throws.
	 * Duplicate names keep the last one in document order: a=1 then a=2 gives a=2.
	 */
	public static Map<String, String> getElementProperties(Element element, String tag)
			throws InvalidDocumentException {
		Collection<Element> items = getItems(element, tag);
		Map<String, String> properties = new HashMap<String, String>(items.size());
		for (Element property : items) {
			String key = property.getAttribute(Tag.NAME);
			String value = property.getAttribute(Tag.VALUE);
			if (key.equals("")) {
				throw new InvalidDocumentException(MessageFormat.format(ERR_FMT, key, value));
			}
			properties.put(key, value);

		}
		return properties;
	}

	public static Collection<Element> getItems(Element element, String tag) {
		return getItems(element.getElementsByTagName(tag));
	}

	public static Collection<Element> getItems(NodeList nodeList) {
		// Keeps only Element nodes, in list order. The capacity is an upper bound.
		ArrayList<Element> list = new ArrayList<Element>(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			if (item instanceof Element) {
				list.add((Element)item);
			}
		}
		return list;
	}

	public static Element getTagElement(Element element, String tag) throws InvalidDocumentException {
		NodeList elements = element.getElementsByTagName(tag);
		return 0 == elements.getLength() ? null : ElementUtils.getSingleElement(elements);
	}

	public static String getTagAttributeValue(Element resourceElement, String tag, String attribute) throws InvalidDocumentException {
		Element element = getTagElement(resourceElement, tag);
		if (element == null) {
			return null;
		}
		// hasAttribute separates an absent attribute, which throws, from an empty one, which
		// returns "".
		if (element.hasAttribute(attribute)) {
			return element.getAttribute(attribute);
		} else {
			throw new InvalidDocumentException();
		}
	}

	public static void setAttribute(Element resourceElement, String tag, String attribute, String value) throws InvalidDocumentException {
		Element element = getTagElement(resourceElement, tag);
		if (element != null) {
			element.setAttribute(attribute, value);
		}
	}

	public static void deleteAttribute(Element resourceElement, String tag, String attribute) throws InvalidDocumentException {
		Element element = getTagElement(resourceElement, tag);
		if (element != null && element.hasAttribute(attribute)) {
			element.removeAttribute(attribute);
		}
	}

	private static Element getSingleElement(NodeList list) throws InvalidDocumentException {
		if (list.getLength() != 1) {
			throw new InvalidDocumentException();
		}
		Node node = list.item(0);
		if (!(node instanceof Element)) {
			throw new InvalidDocumentException();

		}
		return (Element)node;
	}
	// Avoid instantiation
	private ElementUtils() {
	}
}
