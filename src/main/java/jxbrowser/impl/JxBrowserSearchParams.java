package jxbrowser.impl;

/**
 * The text to find and whether its case matters.
 */
public class JxBrowserSearchParams {

    private final String text;
    /**
     * When false, WORD also finds Word and word, as the tests check.
     */
    private final boolean matchCase;

    public JxBrowserSearchParams(final String text, final boolean matchCase) {
        this.text = text;
        this.matchCase = matchCase;
    }

    public String getText() {
        return text;
    }

    public boolean isMatchCase() {
        return matchCase;
    }
}
