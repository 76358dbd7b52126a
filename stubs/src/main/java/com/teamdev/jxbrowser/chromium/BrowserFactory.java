// Stand-in for the engine library (see README): creates browsers.
package com.teamdev.jxbrowser.chromium;

public class BrowserFactory {

    /**
     * A null proxyConfig means a direct connection.
     */
    public static Browser create(BrowserContext context, ProxyConfig proxyConfig) {
        return new Browser(context, proxyConfig);
    }
}
