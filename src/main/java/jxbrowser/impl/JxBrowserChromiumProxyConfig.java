/*
 * Holds a Chromium proxy setting and the network delegate that goes with it. Both are filled by
 * setProxy and read back through the getters. One host and port serves HTTP, HTTPS and FTP
 * traffic, and credentials are supplied only for proxy authentication challenges when requested.
 */
package jxbrowser.impl;

import com.teamdev.jxbrowser.chromium.AuthRequiredParams;
import com.teamdev.jxbrowser.chromium.CustomProxyConfig;
import com.teamdev.jxbrowser.chromium.DefaultNetworkDelegate;
import com.teamdev.jxbrowser.chromium.HostPortPair;
import com.teamdev.jxbrowser.chromium.NetworkDelegate;
import com.teamdev.jxbrowser.chromium.ProxyConfig;

import jxbrowser.api.ChromiumProxyConfig;

public class JxBrowserChromiumProxyConfig implements ChromiumProxyConfig {

    /**
     * Starts as a default delegate. setProxy replaces it only when useProxyAuth is true, so a call
     * with false keeps whatever delegate an earlier call set.
     */
    private NetworkDelegate networkDelegate = new DefaultNetworkDelegate();

    /**
     * Null until setProxy is first called, so getProxyConfig returns null on a fresh instance.
     */
    private ProxyConfig proxyConfig;

    @Override
    public void setProxy(final String proxyHost, final int proxyPort, final String userName, final String password, final boolean useProxyAuth) {
        HostPortPair httpServer = new HostPortPair(proxyHost, proxyPort);
        HostPortPair httpsServer = new HostPortPair(proxyHost, proxyPort);
        HostPortPair ftpServer = new HostPortPair(proxyHost, proxyPort);
        proxyConfig = new CustomProxyConfig(httpServer, httpsServer, ftpServer);
        if (useProxyAuth) {
            networkDelegate = new DefaultNetworkDelegate() {
                @Override
                public boolean onAuthRequired(AuthRequiredParams params) {
                    // Proxy challenges get the stored user name and password and return false.
                    // Other challenges return true without any credentials.
                    if (params.isProxy()) {
                        params.setUsername(userName);
                        params.setPassword(password);
                        return false;
                    }
                    return true;
                }
            };
        }
    }

    @Override
    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    @Override
    public NetworkDelegate getNetworkDelegate() {
        return networkDelegate;
    }

    public static ChromiumProxyConfig createDefault() {
        return new JxBrowserChromiumProxyConfig();
    }
}
