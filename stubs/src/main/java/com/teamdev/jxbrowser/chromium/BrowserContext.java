// Stand-in for the engine library (see README): the data folder and network delegate that browsers share.
package com.teamdev.jxbrowser.chromium;

public class BrowserContext {

    /**
     * Never read in this stub; the real context keeps its profile data, such as cookies and cache,
     * in this folder.
     */
    private final String dataDir;
    private volatile NetworkDelegate networkDelegate = new DefaultNetworkDelegate();

    public BrowserContext(String dataDir) {
        this.dataDir = dataDir;
    }

    public NetworkDelegate getNetworkDelegate() {
        return networkDelegate;
    }

    public void setNetworkDelegate(NetworkDelegate networkDelegate) {
        this.networkDelegate = networkDelegate;
    }
}
