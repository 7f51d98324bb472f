/*
 * Turns one resource element into an immutable Resource and back: element2Resource skips elements
 * for other systems, looks up the type, resolves the path against a root into a URL and reads the
 * optional attributes and property children, while resource2Element writes the same attributes
 * except the URL. Writing with resource2Element and reading back with element2Resource gives an
 * equal resource with the same optional fields, and only its URL changes with the root it is read
 * against. getResourceFile places the same relative path under a local root folder, so the cache
 * file and the cache URL agree.
 */
package com.syratec.ual.cache;

import com.syratec.ual.ElementUtils;
import com.syratec.ual.InvalidDocumentException;
import com.syratec.ual.Tag;
import com.syratec.util.LaunchUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One resource of the configuration document or of cache.xml. Two resources are equal when they
 * have the same name, type and path, whatever root path they were read with.
 */
public class Resource {

    private final String name;
    private final ResourceType type;
    /**
     * Relative path that is joined both to the root path when the URL is built and to the root
     * folder in getResourceFile.
     */
    private final String path;
    /**
     * Not written by resource2Element, so it is rebuilt from whatever root path the element is
     * later read with.
     */
    private final URL url;
    private final String mainClass;
    /**
     * Written only when true and read back with Boolean.parseBoolean, so a missing attribute or
     * any text other than "true" in any case gives false.
     */
    private final boolean update;
    /**
     * Null when the element has no such attribute; resource2Element then leaves the attribute out
     * again.
     */
    private final String oldLocation;
    /**
     * The map returned by getElementProperties, stored as it is and handed out by getProperties.
     */
    private final Map<String, String> properties;

    /**
     * Private, so element2Resource is the only way the shown code builds a Resource.
     */
    private Resource(String name, ResourceType type, String path, URL url, String mainClass, boolean update,
            String oldLocation, Map<String, String> properties) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.url = url;
        this.mainClass = mainClass;
        this.update = update;
        this.oldLocation = oldLocation;
        this.properties = properties;
    }

    public URL getURL() {
        return url;
    }

    public String getName() {
        return name;
    }

    public ResourceType getType() {
        return type;
    }

    public String getMainClass() {
        return mainClass;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isUpdate() {
        return update;
    }

    public String getOldLocation() {
        return oldLocation;
    }

    /**
     * The file of the resource, or the directory that an archive resource is unpacked into.
     */
    public static File getResourceFile(Resource resource, File rootDir) {
        // The path is taken relative to rootDir: the cache folder and "app__V1.0.jar" give that
        // folder's app__V1.0.jar file.
        return new File(rootDir, resource.path);
    }

    public static Element resource2Element(Document document, Resource resource) {
        // The element is created in the given document but not appended; the caller decides where
        // it goes.
        Element element = document.createElement(Tag.RES);
        element.setAttribute(Tag.NAME, resource.name);
        // element2Resource looks the type up from this same attribute text, so the round trip
        // depends on getResourceType accepting the description.
        element.setAttribute(Tag.TYPE, resource.type.getDescription());
        element.setAttribute(Tag.PATH, resource.path);
        // Optional values are left out rather than written empty, so the hasAttribute checks in
        // element2Resource read them back as null.
        if (resource.mainClass != null) {
            element.setAttribute(Tag.MAIN_CLASS, resource.mainClass);
        }
        if (resource.update) {
            element.setAttribute(Tag.UPDATE, Boolean.TRUE.toString());
        }
        if (resource.oldLocation != null) {
            element.setAttribute(Tag.ABSPATH, resource.oldLocation);
        }
        // Each property becomes one child element with a name and a value, in the map's iteration
        // order.
        for (Map.Entry<String, String> property : resource.properties.entrySet()) {
            Element propertyElement = document.createElement(Tag.PROP);
            propertyElement.setAttribute(Tag.NAME, property.getKey());
            propertyElement.setAttribute(Tag.VALUE, property.getValue());
            element.appendChild(propertyElement);
        }
        return element;
    }

    /**
     * Returns null for a resource whose osname leaves out this OS. A root path that is a local
     * folder, as the cache's is, gives a file: URL whose file part is the resource file's path.
     */
    public static Resource element2Resource(Element element, String rootPath) throws InvalidDocumentException {
        // The osname attribute is matched as a substring, so one value can name several systems;
        // an element without it is kept on every system and callers must handle the null result.
        if (element.hasAttribute(Tag.OSNAME) && !element.getAttribute(Tag.OSNAME).contains(LaunchUtils.UNIFIED_OS_NAME)) {
            return null;
        }
        // An unknown type fails the whole read instead of being skipped like an element for
        // another system.
        ResourceType type = ResourceType.getResourceType(element.getAttribute(Tag.TYPE));
        if (type == null) {
            throw new InvalidDocumentException("Unknown resource type: " + element.getAttribute(Tag.TYPE));
        }
        String path = element.getAttribute(Tag.PATH);
        URL url;
        try {
            url = rootPath != null && new File(rootPath).isAbsolute()
                    ? new URL("file", "", rootPath + path)
                    : new URL(rootPath + path);
        } catch (MalformedURLException e) {
            // The malformed-URL cause is kept inside the document exception.
            throw new InvalidDocumentException(e);
        }
        // Main class and old location become null when absent; update is true only for the text
        // "true" in any case.
        return new Resource(element.getAttribute(Tag.NAME), type, path, url,
                element.hasAttribute(Tag.MAIN_CLASS) ? element.getAttribute(Tag.MAIN_CLASS) : null,
                Boolean.parseBoolean(element.getAttribute(Tag.UPDATE)),
                element.hasAttribute(Tag.ABSPATH) ? element.getAttribute(Tag.ABSPATH) : null,
                ElementUtils.getElementProperties(element, Tag.PROP));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource other = (Resource) obj;
        // The type is compared by reference; URL, main class, flags and properties play no part.
        return name.equals(other.name) && type == other.type && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, as (name * 31 + type) * 31 + path, so equal
        // resources always hash alike.
        return (name.hashCode() * 31 + type.hashCode()) * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        // Shows the URL rather than the path, so two equal resources read with different roots
        // print differently.
        return "Resource[name=" + name + ", type=" + type.getDescription() + ", url=" + url + "]";
    }
}
