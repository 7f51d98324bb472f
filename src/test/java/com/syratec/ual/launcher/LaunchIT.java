/*
 * Starts the built launcher jar in a child JVM with user.home set to a temporary folder, against
 * an in-process HTTP server that serves config.xml, the launcher jar itself and a jar holding App.
 * App stores the system properties it receives in evidence.properties, which the tests read back
 * to see what the launcher passed on. One test covers a first launch that downloads and a second
 * launch that fetches only the configuration. Another covers a configuration of another version
 * that hands over to the first ual resource, and a third an application that fails at start.
 */
package com.syratec.ual.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syratec.cc.ui.logging.LoggerInitializer;
import com.syratec.ual.TestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the packed launcher jar as a user would, against a configuration served over HTTP.
 */
public class LaunchIT {

    /**
     * Comes from the build; without the property new File(null) throws and the class fails to
     * load.
     */
    private static final File UAL_JAR = new File(System.getProperty("ual.jar"));

    /** The launched application: leaves the system properties it received in its working folder. */
    public static class App {
        public static void main(String[] args) throws Exception {
            // test.fail arrives from the configuration's application property; the exception ends
            // main before any evidence is written.
            if (Boolean.getBoolean("test.fail")) {
                throw new IllegalStateException("failing at start");
            }
            // When the launcher passes a log name, App sets up logging and prints, and the test
            // then finds "App running" in the application log.
            if (System.getProperty(LoggerInitializer.LOG4J_LOGNAME) != null) {
                LoggerInitializer.configureDefaultLogging();
                System.out.println("App running");
            }
            // A relative name, so the file goes to the working folder, which the tests expect to
            // be home.
            try (OutputStream out = new FileOutputStream("evidence.properties")) {
                System.getProperties().store(out, null);
            }
            // Called only after the evidence file is closed.
            Launcher.started();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private File home;
    private File logs;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which the config and the launch arguments read back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every requested path is recorded so tests can tell which files were downloaded.
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with -1, meaning no body; getPath leaves out the query, so
            // "/config.xml?user=it" is served as "/config.xml".
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Absolute because it is passed as user.home and also used as the child's working folder.
        home = tmp.newFolder("home").getAbsoluteFile();
        logs = new File(home, "logs");
        // The launcher jar is served as its own ual resource, at the version the configuration
        // declares.
        files.put("/ual__V1.4111.0.jar", Files.readAllBytes(UAL_JAR.toPath()));
        files.put("/app__V1.0.jar", appJar(new Manifest()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] appJar(Manifest manifest) throws Exception {
        // Written to a temporary file under target, holding only the App class at its resource
        // path, then read into memory and deleted.
        File jar = TestUtils.jar(File.createTempFile("app", ".jar", new File("target")), manifest,
                Collections.singletonMap(App.class.getName().replace('.', '/') + ".class", TestUtils.classBytes(App.class)));
        byte[] bytes = Files.readAllBytes(jar.toPath());
        jar.delete();
        return bytes;
    }

    private void serveConfig(String version, String resources, String property) {
        // The root path is the server's base URL with a trailing slash, so resource paths are
        // appended to it directly.
        files.put("/config.xml", ("<config><root version=\"" + version + "\" path=\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/\"/><application>" + property + "</application>" + resources + "</config>").getBytes(StandardCharsets.UTF_8));
    }

    private static String resource(String type, String path, String mainClass) {
        // Name and path are the same string.
        return "<resource name=\"" + path + "\" type=\"" + type + "\" path=\"" + path + "\" main-class=\"" + mainClass + "\"/>";
    }

    private static final String APP_RESOURCES = resource("ual", "ual__V1.4111.0.jar", LaunchManager.class.getName())
            + resource("app", "app__V1.0.jar", App.class.getName());

    private Process launch() throws Exception {
        // The java of the running JDK is used with user.home pointing at the temporary home;
        // output and errors both go to launcher.out in home.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home, "-jar",
                UAL_JAR.getPath(), "five9.ual.config=http://127.0.0.1:" + server.getAddress().getPort() + "/config.xml?user=it",
                "five9.launch.user=it", "five9.ual.app=test", "log4j.log.dir=" + logs, "five9.ual.opts=-Xmx128m")
                .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "launcher.out")).start();
    }

    private java.util.Properties launchAndReadEvidence() throws Exception {
        File evidence = new File(home, "evidence.properties");
        // A leftover file from an earlier launch must not satisfy the test.
        evidence.delete();
        Process launcher = launch();
        // The launcher must exit within 60 seconds with status 0.
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
        java.util.Properties properties = new java.util.Properties();
        try (InputStream in = new FileInputStream(evidence)) {
            properties.load(in);
        }
        return properties;
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty, so the contains checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void launchesTheApplicationAndThenStartsItFromTheCache() throws Exception {
        // The configuration version matches the launcher's own, so it launches the application
        // normally.
        serveConfig("1.4111.0", APP_RESOURCES, "<property name=\"sample.key\" value=\"sample value\"/>");

        java.util.Properties evidence = launchAndReadEvidence();

        assertEquals("sample value", evidence.getProperty("sample.key"));
        // The log names are built from the launch user and application arguments, "it" and "test".
        File appLog = new File(logs, "it_test.log");
        assertEquals(appLog.getPath(), evidence.getProperty(LoggerInitializer.LOG4J_LOGNAME));
        assertTrue(read(appLog).contains("App running"));
        assertTrue(read(new File(logs, "it_test_ual.log")).contains("UAL version"));
        String cache = read(new File(home, "Five9/UAL/cache.xml"));
        assertTrue(cache.contains("path=\"ual__V1.4111.0.jar\"") && cache.contains("path=\"app__V1.0.jar\""));
        assertTrue(requests.contains("/app__V1.0.jar"));

        // On the second launch only the configuration is fetched, so both jars come from the
        // cache.
        requests.clear();
        assertEquals("sample value", launchAndReadEvidence().getProperty("sample.key"));
        assertEquals(Collections.singletonList("/config.xml"), requests);
    }

    @Test
    public void anOtherVersionStartsTheFirstUalResourceAlone() throws Exception {
        // The manifest Class-Path points at the real launcher jar, which supplies the Launcher and
        // LoggerInitializer classes that App uses.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, UAL_JAR.toURI().toString());
        files.put("/ual__V2.0.jar", appJar(manifest));
        // Version 2.0 differs from the launcher's own, and the first ual resource, whose main
        // class is App, comes before the others.
        serveConfig("2.0", resource("ual", "ual__V2.0.jar", App.class.getName()) + APP_RESOURCES,
                "<property name=\"sample.key\" value=\"sample value\"/>");

        java.util.Properties evidence = launchAndReadEvidence();

        String p = File.pathSeparator;
        // The class path is exactly ".", the cached 2.0 jar and a trailing separator; the
        // application property and the app jar are never used.
        assertEquals("." + p + new File(home, "Five9/UAL/ual__V2.0.jar") + p, evidence.getProperty("java.class.path"));
        assertNull(evidence.getProperty("sample.key"));
        assertFalse(requests.contains("/app__V1.0.jar"));
    }

    @Test
    public void anApplicationThatFailsAtStartLeavesTheErrorShown() throws Exception {
        // The property makes App throw as soon as it starts.
        serveConfig("1.4111.0", APP_RESOURCES, "<property name=\"test.fail\" value=\"true\"/>");

        Process launcher = launch();
        File log = new File(logs, "it_test_ual.log");
        // Polls for up to 600 × 100 ms = 60 seconds for the fatalError entry line that
        // Logger.entering writes.
        for (int i = 0; i < 600 && !read(log).contains("ENTRY fatalError(Couldn't start the application.)"); i++) {
            Thread.sleep(100);
        }
        try {
            assertTrue(read(log).contains("ENTRY fatalError(Couldn't start the application.)"));
            // The log also holds the text of the uncaught exception from App.
            assertTrue(read(log).contains("Exception in thread"));
            // Two seconds later the launcher is still running, keeping the error shown instead of
            // exiting.
            assertFalse(launcher.waitFor(2, TimeUnit.SECONDS));
        } finally {
            // Destroyed in finally so the child process does not outlive the test.
            launcher.destroy();
        }
    }
}
