/*
 * Compiles a small Installable at run time with the system Java compiler, packs it into a jar and
 * runs ExtensionInstaller on it three times. A good install reports the status taken from the
 * resource's property and then completion, and a missing main class reports failure. A cancel
 * during a long install reports an interrupted failure. Status callbacks and listener events go
 * into one queue and are read in the order they happen.
 */
package com.syratec.ual.installer;

import static org.junit.Assert.assertEquals;

import com.syratec.ual.TestUtils;
import com.syratec.ual.cache.Resource;
import com.syratec.ual.extension.Installable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** Installs the extension of the given class from the jar, as the launcher does. */
    private ExtensionInstaller install(File jar, String mainClass) throws Exception {
        // Each status the extension reports becomes a "status ..." event.
        ExtensionInstaller installer = new ExtensionInstaller(status -> events.add("status " + status));
        installer.addListener(new ExtensionInstallerListener() {
            public void onInstallCompleted() {
                events.add("completed");
            }

            public void onInstallFailed(String cause) {
                events.add("failed " + cause);
            }
        });
        // The extension reads ext.greeting through System.getProperty, so "status hello" shows the
        // installer made the resource's properties system properties before calling install.
        Resource resource = Resource.element2Resource(TestUtils.document("<resource name=\"ext\" type=\"extension\" path=\"ext.jar\""
                + " main-class=\"" + mainClass + "\"><property name=\"ext.greeting\" value=\"hello\"/></resource>").getDocumentElement(),
                tmp.getRoot().toURI().toString());
        // The map pairs the resource with its local jar path, the same shape getResources gives.
        installer.startInstallation(Collections.singletonMap(resource, jar.getPath()));
        return installer;
    }

    @Test
    public void installsTheExtensionFromItsJar() throws Exception {
        File src = tmp.newFolder("src");
        // install reports the greeting and then, when ext.wait is true, sleeps for 60 seconds,
        // setting the interrupt flag again if woken.
        Files.write(new File(src, "SampleExtension.java").toPath(), ("public class SampleExtension implements "
                + Installable.class.getName() + " {\n"
                + "    public void install(com.syratec.ual.extension.InstallableCallback callback) {\n"
                + "        callback.onStatusChanged(System.getProperty(\"ext.greeting\"));\n"
                + "        if (Boolean.getBoolean(\"ext.wait\")) {\n"
                + "            try { Thread.sleep(60000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }\n"
                + "        }\n"
                + "    }\n"
                + "    public void uninstall() {}\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // The class path is the folder or jar that holds Installable, so the extension compiles
        // against the launcher's own interface.
        String classPath = new File(Installable.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Needs a JDK: getSystemJavaCompiler returns null when no compiler is present. A result of
        // 0 means the compile succeeded; the null streams mean the compiler uses the standard
        // ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", classPath, "-d", src.getPath(), new File(src, "SampleExtension.java").getPath()));
        // The jar holds only SampleExtension.class at its root and has no manifest.
        File jar = TestUtils.jar(new File(tmp.getRoot(), "ext.jar"), null, Collections.singletonMap("SampleExtension.class",
                Files.readAllBytes(new File(src, "SampleExtension.class").toPath())));

        install(jar, "SampleExtension");

        assertEquals("status hello", events.poll(10, TimeUnit.SECONDS));
        assertEquals("completed", events.poll(10, TimeUnit.SECONDS));

        // The same jar with a class name it does not contain.
        install(jar, "MissingExtension");

        assertEquals("failed Couldn't load extension, class not found", events.poll(10, TimeUnit.SECONDS));

        // Set only for the third install and cleared in finally, so it cannot reach other tests in
        // the JVM.
        System.setProperty("ext.wait", "true");
        try {
            ExtensionInstaller installer = install(jar, "SampleExtension");
            assertEquals("status hello", events.poll(10, TimeUnit.SECONDS));
            // The status event shows install is already running, so the cancel lands during the
            // sleep.
            installer.cancel();
            assertEquals("failed Interrupted ...", events.poll(10, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("ext.wait");
        }
    }
}
