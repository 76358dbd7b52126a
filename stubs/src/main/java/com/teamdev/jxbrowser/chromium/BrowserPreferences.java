// Stand-in for the engine library (see README): process-wide settings; the user agent goes on every request.
package com.teamdev.jxbrowser.chromium;

public class BrowserPreferences {

    /**
     * Engine folder and switches are stored but never read in this stub; the real library applies
     * them.
     */
    private static volatile String chromiumDir;
    private static volatile String[] chromiumSwitches = new String[0];
    private static volatile String userAgent;

    public static void setChromiumDir(String dir) {
        chromiumDir = dir;
    }

    public static void setChromiumSwitches(String... switches) {
        chromiumSwitches = switches;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    static String getUserAgent() {
        return userAgent;
    }
}
