// Stand-in for the engine library (see README): HTML to show; the base URL becomes the page's URL.
package com.teamdev.jxbrowser.chromium;

public class LoadHTMLParams {

    final String html;
    final String encoding;
    final String baseURL;

    public LoadHTMLParams(String html, String encoding, String baseURL) {
        this.html = html;
        this.encoding = encoding;
        this.baseURL = baseURL;
    }
}
