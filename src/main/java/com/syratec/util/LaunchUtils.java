/*
 * Detects the host operating system once at class load from the os.name property, then derives a
 * per-user data directory path and a short platform label from those flags. It also builds launch
 * argument arrays with the Java executable first.
 */
package com.syratec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class LaunchUtils {
    private LaunchUtils(){}

    /**
     * These flags must be declared before the static block below, which reads them during class
     * initialization.
     */
    public static final boolean IS_WIN = osNameContains("windows");
    public static final boolean IS_LINUX = osNameContains("linux");
    public static final boolean IS_MACOS = osNameContains("mac");

    public static final String FIVE9_DIR;
    public static final String UNIFIED_OS_NAME;
    static {
        // Per-user application data directory: APPDATA on Windows, home on Linux, Application Support otherwise
        String appDir = IS_WIN
                ? System.getenv("APPDATA")
                : System.getProperty("user.home") + (IS_LINUX ? "" : "/Library/Application Support");
        FIVE9_DIR = appDir + File.separator + "Five9" + File.separator;
        // Checks run in order, so the first matching flag wins; for example, "Mac OS X" sets only
        // IS_MACOS, giving "macos".
        UNIFIED_OS_NAME = IS_WIN ? "win" : IS_LINUX ? "linux" : IS_MACOS ? "macos" : "other";
    }

    /**
     * Returns javaPath followed by every element of cmd in order.
     */
    public static String[] makePlatformLaunchCmd(String javaPath, List<String> cmd){
        final ArrayList<String> result = new ArrayList<>();
        result.add(javaPath);
        result.addAll(cmd);
        return result.toArray(new String[]{});
    }

    /**
     * Lowercases os.name so that the lowercase search text matches whatever the casing of the
     * property.
     */
    private static final boolean osNameContains(final String text) {
        return System.getProperty("os.name").toLowerCase().indexOf(text) >= 0;
    }
}
