/*
 * Runs ResourceManager.update against jars written into a temporary folder that is reached through
 * its file: URL, then inspects the cache folder and cache.xml. Each test starts from an empty
 * cache, and the launcher's version flag stays valid for the whole class. The update helper
 * records the start count and the success event in a queue and waits for both, so it works whether
 * update finishes on the calling thread or on another.
 */
package com.syratec.ual.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syratec.ual.TestUtils;
import com.syratec.ual.progressdialog.ProgressDialog;
import com.syratec.ual.progressdialog.ProgressDialogListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * add throws IllegalStateException past ten waiting events; each update call takes out the two
     * it causes.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
    private File served;

    @BeforeClass
    public static void validVersion() throws Exception {
        // The flag is static and shared by the JVM, so it is set once here and set back after the
        // last test.
        TestUtils.setValidVersion(true);
    }

    @AfterClass
    public static void resetVersion() throws Exception {
        TestUtils.setValidVersion(false);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing first makes the number of files each test expects to download predictable.
        TestUtils.clearCache();
        served = tmp.newFolder("served");
    }

    private ResourceManager update(String resources, int toDownload) throws Exception {
        // The listener does nothing; the dialog is only needed to build the manager.
        ProgressDialog dialog = new ProgressDialog(new ProgressDialogListener() {
            public void opened() {}
            public void tryAgain() {}
            public void exit() {}
        }, "copyright", "version");
        // File.toURI ends an existing folder's URI with a slash, so resource paths can simply be
        // appended to it.
        ResourceManager manager = new ResourceManager(TestUtils.document("<config><root version=\"1.4111.0\" path=\""
                + served.toURI() + "\"/>" + resources + "</config>"), dialog);
        manager.addListener(new ResourceManagerAdapter() {
            public void onStartUpdate(int totalFiles) {
                events.add("start " + totalFiles);
            }

            public void onSuccessUpdate() {
                events.add("success");
            }
        });
        manager.update();
        // The start event carries how many files must be downloaded, 0 when every resource is
        // already cached.
        assertEquals("start " + toDownload, events.poll(20, TimeUnit.SECONDS));
        assertEquals("success", events.poll(20, TimeUnit.SECONDS));
        return manager;
    }

    private static File jar(File file, String... entries) throws Exception {
        Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
        for (String entry : entries) {
            // Each entry holds its own name as UTF-8 bytes, enough to give distinct content.
            map.put(entry, entry.getBytes(StandardCharsets.UTF_8));
        }
        return TestUtils.jar(file, null, map);
    }

    private void serve(String name, String... entries) throws Exception {
        jar(new File(served, name), entries);
    }

    private static String resource(String name, String type, String path) {
        return "<resource name=\"" + name + "\" type=\"" + type + "\" path=\"" + path + "\"/>";
    }

    private static String cache() throws Exception {
        return new String(Files.readAllBytes(new File(ResourceManager.ROOTDIR, "cache.xml").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsIntoTheCacheOnceAndRecordsIt() throws Exception {
        serve("app__V1.0.jar", "App.class");
        serve("native__V1.0.jar", "lib/a.so", "b.so");
        String resources = "<resource name=\"app\" type=\"app\" path=\"app__V1.0.jar\" main-class=\"App\"/>"
                + resource("native", "nativelib", "native__V1.0.jar");

        // The predicate accepts every resource; the values are the local paths of the cached
        // files.
        Map<Resource, String> downloaded = update(resources, 2).getResources(resource -> true);

        File app = new File(ResourceManager.ROOTDIR, "app__V1.0.jar");
        File nativeDir = new File(ResourceManager.ROOTDIR, "native__V1.0.jar");
        // The values follow document order, app first, and the native library archive is unpacked
        // into a folder named after its jar.
        assertEquals(Arrays.asList(app.getPath(), nativeDir.getPath()), new ArrayList<String>(downloaded.values()));
        assertTrue(app.isFile());
        assertTrue(new File(nativeDir, "lib/a.so").isFile());
        String cache = cache();
        // A cache with two resource elements splits on "<resource " into three pieces.
        assertEquals(3, cache.split("<resource ").length);
        // (?s) lets . match line breaks, so the pattern finds a blank line anywhere in the file.
        assertFalse("blank line in " + cache, cache.matches("(?s).*\\n\\s*\\n.*"));
        assertFalse(new File(ResourceManager.ROOTDIR, "cache.xml.tmp").exists());

        // The second run downloads nothing, as its start count of 0 shows, and reports the same
        // resources as the first.
        assertEquals(downloaded, update(resources, 0).getResources(resource -> true));
    }

    @Test
    public void keepsTheNewestVersionsOfEachMajorVersion() throws Exception {
        // Version 2.0 is the application; the three 1.x versions are added as hooks, so four files
        // are downloaded.
        StringBuilder resources = new StringBuilder("<resource name=\"x\" type=\"app\" path=\"x__V2.0.jar\" main-class=\"X\"/>");
        serve("x__V2.0.jar", "X.class");
        for (String version : new String[] {"1.0", "1.2", "1.10"}) {
            serve("x__V" + version + ".jar", "X.class");
            resources.append(resource("x" + version, "hook", "x__V" + version + ".jar"));
        }

        update(resources.toString(), 4);

        // Of the three 1.x versions only 1.0 is removed, from disk and from cache.xml; the list is
        // sorted as text, so 1.10 comes before 1.2.
        assertEquals(Arrays.asList("cache.xml", "x__V1.10.jar", "x__V1.2.jar", "x__V2.0.jar"),
                Arrays.asList(ResourceManager.ROOTDIR.list()).stream().sorted().collect(Collectors.toList()));
        assertFalse(cache().contains("x__V1.0.jar"));
    }

    @Test
    public void unzipsMatchingEntriesInsideTheTargetOnly() throws Exception {
        // The "../evil.png" entry would land outside the target folder if its name were joined
        // naively.
        File zip = jar(new File(tmp.getRoot(), "icons.jar"), "images/a.png", "b.png", "../evil.png");
        File target = tmp.newFolder("unzipped");

        // The filter "a.png" selects images/a.png, which is written with its folder, while b.png
        // is skipped.
        ResourceManager.unzip(zip, target.getPath(), "a.png");
        assertTrue(new File(target, "images/a.png").isFile());
        assertFalse(new File(target, "b.png").exists());

        // A null filter unpacks every entry, yet nothing appears in the parent of the target
        // folder.
        ResourceManager.unzip(zip, target.getPath(), null);
        assertTrue(new File(target, "b.png").isFile());
        assertFalse(new File(tmp.getRoot(), "evil.png").exists());
    }
}
