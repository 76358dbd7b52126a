// Stand-in for the engine library (see README): asked before each URL load.
package com.teamdev.jxbrowser.chromium;

public class DefaultLoadHandler {

    /**
     * @return true to cancel the load
     */
    public boolean onLoad(LoadParams params) {
        return false;
    }
}
