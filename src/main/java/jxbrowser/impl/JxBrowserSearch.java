/*
 * Turns a search request into the engine's own search parameters and adds the direction. findNext
 * and findPrevious both go through find, which passes the text, the case flag and a forward flag
 * to the engine page of the wrapped JxBrowser.
 */
package jxbrowser.impl;

import com.teamdev.jxbrowser.chromium.SearchParams;

import jxbrowser.api.BrowserSearch;

/**
 * Asks the engine to select the next or previous match in the page, wrapping round.
 */
public class JxBrowserSearch implements BrowserSearch {

    private final JxBrowser jxBrowser;

    public JxBrowserSearch(final JxBrowser jxBrowser) {
        this.jxBrowser = jxBrowser;
    }

    @Override
    public void findNext(JxBrowserSearchParams searchParams) {
        find(searchParams, true);
    }

    @Override
    public void findPrevious(JxBrowserSearchParams searchParams) {
        find(searchParams, false);
    }

    private void find(final JxBrowserSearchParams searchParams, final boolean forward) {
        jxBrowser.getBrowser().findText(new SearchParams(searchParams.getText(), searchParams.isMatchCase(), forward));
    }
}
