// Stand-in for the engine library (see README): the URL a popup opens.
package com.teamdev.jxbrowser.chromium;

public class PopupParams {

    private final String url;

    PopupParams(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
