/*
 * Checks that Utils builds a java launch command from class path entries, JVM options, proxy
 * settings and extra -D properties, and that it reads an integer system property with a fallback
 * default. The tests set system properties, so tearDown clears both afterwards to keep one test's
 * values out of the next.
 */
package com.syratec.ual.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class UtilsTest {

    @After
    public void tearDown() {
        System.clearProperty(Properties.PROP_PROXY_LIST);
        System.clearProperty(Properties.PROP_MAX_RESOURCE_VERSION_COUNT);
    }

    @Test
    public void buildsTheCommandWithClassPathOptionsAndProxies() {
        // The https entry has no port, so only a host property is expected for it.
        System.setProperty(Properties.PROP_PROXY_LIST, "http=proxy:8080,https=secure");

        String[] cmd = Utils.getLaunchCmd(Arrays.asList("a.jar", "b.jar"), Collections.singletonList("lib"),
                Collections.singletonList("-Xmx64m"), Collections.singletonMap("sample.key", "value"), "Main");

        String p = File.pathSeparator;
        // The expected order is the java binary under java.home, a class path that starts with "."
        // and ends with a separator, JVM options, proxy properties with an empty nonProxyHosts,
        // the extra properties, then the main class.
        assertEquals(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-classpath", "." + p + "a.jar" + p + "b.jar" + p, "-Xmx64m",
                "-Dhttp.proxyHost=proxy", "-Dhttp.proxyPort=8080", "-Dhttps.proxyHost=secure", "-Dhttp.nonProxyHosts=",
                "-Dsample.key=value", "Main"), Arrays.asList(cmd));
    }

    @Test
    public void readsTheVersionCountFromTheLauncherArgument() {
        // Unset, then "0x10" read as hex 16, then the unparsable "many" falling back to the
        // default 2.
        assertEquals(Integer.valueOf(2), Utils.getPropertyValue(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, 2));
        System.setProperty(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, "0x10");
        assertEquals(Integer.valueOf(16), Utils.getPropertyValue(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, 2));
        System.setProperty(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, "many");
        assertEquals(Integer.valueOf(2), Utils.getPropertyValue(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, 2));
    }
}
