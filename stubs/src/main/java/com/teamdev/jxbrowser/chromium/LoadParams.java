// Stand-in for the engine library (see README): the URL about to load.
package com.teamdev.jxbrowser.chromium;

public class LoadParams {

    private final String url;

    LoadParams(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
