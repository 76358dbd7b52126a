// Stand-in for the engine library (see README): what Browser.findText looks for.
package com.teamdev.jxbrowser.chromium;

public class SearchParams {

    final String text;
    final boolean matchCase;
    final boolean forward;

    public SearchParams(String text, boolean matchCase, boolean forward) {
        this.text = text;
        this.matchCase = matchCase;
        this.forward = forward;
    }
}
