/*
 * Parses XML text with the builder the launcher uses, writes jars from name-to-bytes maps, and
 * reads the bytes of a loaded class file. Also resets state shared between tests: the launcher's
 * static version flag, through reflection, and the cache folder, by deleting its contents
 * recursively.
 */
package com.syratec.ual;

import com.syratec.ual.cache.ResourceManager;
import com.syratec.ual.launcher.LaunchManager;
import com.syratec.util.xml.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helpers shared by the tests: documents from text, jars from entries, the cache folder.
 */
public final class TestUtils {
    private TestUtils() {}

    public static Document document(String xml) throws Exception {
        return XmlUtils.getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static File jar(File file, Manifest manifest, Map<String, byte[]> entries) throws IOException {
        // Parent folders are made first so a jar can be written into a folder that does not exist
        // yet.
        file.getParentFile().mkdirs();
        // With a null manifest the jar has no manifest entry; entries are written in the map's
        // iteration order.
        try (JarOutputStream out = manifest == null
                ? new JarOutputStream(new FileOutputStream(file)) : new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    public static byte[] classBytes(Class<?> claz) throws Exception {
        // replaceAll removes everything up to the last dot, so a nested class such as LaunchIT$App
        // is found as the LaunchIT$App.class file beside it.
        return Files.readAllBytes(Paths.get(claz.getResource(claz.getName().replaceAll(".*\\.", "") + ".class").toURI()));
    }

    /**
     * Sets what LaunchManager.checkVersion sets for a configuration of the launcher's own version.
     */
    public static void setValidVersion(boolean valid) throws Exception {
        // The private static field is written directly; setBoolean would throw if the field were
        // final.
        Field field = LaunchManager.class.getDeclaredField("IS_VALID_VERSION");
        field.setAccessible(true);
        field.setBoolean(null, valid);
    }

    /**
     * Empties the cache folder, which lies under the user.home that the build gives the tests.
     */
    public static void clearCache() {
        // listFiles gives null when the folder does not exist, so the cache folder must already be
        // there.
        for (File file : ResourceManager.ROOTDIR.listFiles()) {
            delete(file);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a folder that still has entries cannot be deleted, and failed deletes are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
