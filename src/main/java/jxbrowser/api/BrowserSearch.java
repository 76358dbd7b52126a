package jxbrowser.api;

import jxbrowser.impl.JxBrowserSearchParams;

/**
 * Finds text in the page of a browser.
 */
public interface BrowserSearch {

    /**
     * Each call moves on from the current selection, so repeated calls step through the matches.
     */
    void findNext(JxBrowserSearchParams searchParams);

    void findPrevious(JxBrowserSearchParams searchParams);
}
