// Stand-in for the engine library (see README): a page in the history.
package com.teamdev.jxbrowser.chromium;

public class NavigationEntry {

    private final String url;
    final String html;

    NavigationEntry(String url, String html) {
        this.url = url;
        this.html = html;
    }

    public String getURL() {
        return url;
    }
}
