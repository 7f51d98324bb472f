/*
 * Checks element2Resource and resource2Element together: a configuration element read against an
 * HTTP root, written into a cache document and read back against the cache root stays equal, with
 * the same hash and optional fields. The URL becomes a file URL that names the same file as
 * getResourceFile. Also checks that an element for another system is skipped, that a missing main
 * class reads as null and that an unknown type is refused.
 */
package com.syratec.ual.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syratec.ual.InvalidDocumentException;
import com.syratec.ual.TestUtils;
import com.syratec.util.LaunchUtils;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResourceTest {

    private static Element element(String attributes) throws Exception {
        // Every test element gets the single property k = v as a child.
        return TestUtils.document("<resource " + attributes + "><property name=\"k\" value=\"v\"/></resource>").getDocumentElement();
    }

    @Test
    public void readsBackFromTheCacheAsTheSameResource() throws Exception {
        // osname is set to this system's own name so the element is not skipped.
        Resource config = Resource.element2Resource(element("name=\"app\" type=\"app\" path=\"app__V1.0.jar\""
                + " main-class=\"a.Main\" update=\"true\" absolutePath=\"/old/app.jar\" osname=\"" + LaunchUtils.UNIFIED_OS_NAME + "\""),
                "http://127.0.0.1:8123/");
        assertEquals(new URL("http://127.0.0.1:8123/app__V1.0.jar"), config.getURL());

        Document cache = TestUtils.document("<cache/>");
        String cacheRoot = ResourceManager.ROOT_RESOURCE_DIR;
        // Read back against a different root, so only the URL changes and equality still holds.
        Resource cached = Resource.element2Resource(Resource.resource2Element(cache, config), cacheRoot);

        assertEquals(config, cached);
        assertEquals(config.hashCode(), cached.hashCode());
        assertEquals("a.Main", cached.getMainClass());
        assertTrue(cached.isUpdate());
        assertEquals("/old/app.jar", cached.getOldLocation());
        assertEquals("v", cached.getProperties().get("k"));
        assertEquals("file", cached.getURL().getProtocol());
        // Ties the two roots together: the file part of the URL, the cache root followed by the
        // path, must name the same file as ROOTDIR with the path.
        assertEquals(Resource.getResourceFile(cached, ResourceManager.ROOTDIR), new File(cached.getURL().getFile()));
    }

    @Test
    public void skipsOtherSystemsAndRejectsUnknownTypes() throws Exception {
        // "none" does not contain this system's name, so the element is skipped.
        assertNull(Resource.element2Resource(element("name=\"x\" type=\"app\" path=\"x.jar\" osname=\"none\""), "http://h/"));
        Resource plain = Resource.element2Resource(element("name=\"x\" type=\"hook\" path=\"x.jar\""), "http://h/");
        assertNull(plain.getMainClass());
        try {
            // "applet" is not a known type, so the read must throw rather than return null.
            Resource.element2Resource(element("name=\"x\" type=\"applet\" path=\"x.jar\""), "http://h/");
            fail("unknown type accepted");
        } catch (InvalidDocumentException expected) {
        }
    }
}
