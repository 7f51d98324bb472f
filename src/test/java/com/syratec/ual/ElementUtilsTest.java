/*
 * Checks ElementUtils on small parsed documents: the attribute of a tag found once, null for a
 * missing tag, and the last value kept when a property name repeats. Also checks that a repeated
 * tag or a property without a name raises InvalidDocumentException.
 */
package com.syratec.ual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

public class ElementUtilsTest {

    private static Element element(String xml) throws Exception {
        return TestUtils.document(xml).getDocumentElement();
    }

    @Test
    public void readsSingleTagsAndNamedProperties() throws Exception {
        Element config = element("<config><root version=\"1\"/><property name=\"a\" value=\"1\"/><property name=\"a\" value=\"2\"/></config>");
        assertEquals("1", ElementUtils.getTagAttributeValue(config, "root", "version"));
        assertNull(ElementUtils.getTagAttributeValue(config, "application", "version"));
        // Both properties are named "a"; the one written later, value 2, is the one kept.
        assertEquals("2", ElementUtils.getElementProperties(config, "property").get("a"));
    }

    @Test
    public void rejectsRepeatedTagsAndPropertiesWithoutName() throws Exception {
        try {
            // Two root tags make the lookup ambiguous, so it must fail rather than pick one.
            ElementUtils.getTagAttributeValue(element("<config><root version=\"1\"/><root version=\"2\"/></config>"), "root", "version");
            fail("repeated tag accepted");
        } catch (InvalidDocumentException expected) {
        }
        try {
            ElementUtils.getElementProperties(element("<application><property value=\"1\"/></application>"), "property");
            fail("property without name accepted");
        } catch (InvalidDocumentException expected) {
        }
    }
}
