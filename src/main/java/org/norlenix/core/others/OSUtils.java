/*
 * Reads the os.name and os.version system properties; each is- check matches the start of os.name,
 * e.g. "Windows 11" counts as Windows.
 */
package org.norlenix.core.others;

/**
 * The operating system the program runs on
 */
public class OSUtils {

    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static boolean isWindows() {
        return getOS().startsWith("Windows");
    }

    public static boolean isLinux() {
        return getOS().startsWith("Linux");
    }

    public static boolean isMacOSX() {
        return getOS().startsWith("Mac");
    }
}
