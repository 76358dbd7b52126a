// Stand-in for the engine library (see README): the version of the engine build.
package com.teamdev.jxbrowser.chromium.internal;

public class ChromiumBuild {

    public static String version() {
        return "1.0-stand-in";
    }
}
