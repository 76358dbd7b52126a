package jxbrowser.impl;

/**
 * Gets the result of JxBrowserUtils.createBrowser(callback) on the creating thread.
 */
public interface JxBrowserCreationCallback {

    void browserCreated(JxBrowser browser);

    /**
     * Also called when initialization failed, with the error kept from it.
     */
    void browserCreationFailed(Throwable e);
}
