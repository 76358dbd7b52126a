package jxbrowser.api;

import com.teamdev.jxbrowser.chromium.NetworkDelegate;
import com.teamdev.jxbrowser.chromium.ProxyConfig;

/**
 * Chromium engine proxy configuration.
 */
public interface ChromiumProxyConfig {

    /**
     * @return ProxyConfig
     */
    ProxyConfig getProxyConfig();

    /**
     * @return NetworkDelegate
     */
    NetworkDelegate getNetworkDelegate();

    /**
     * Sets custom proxy configuration.
     *
     * @param proxyHost host
     * @param proxyPort port
     * @param userName proxy user name
     * @param password proxy password
     * @param useProxyAuth whether the credentials are supplied on proxy authentication
     */
    void setProxy(final String proxyHost, final int proxyPort,
                  final String userName, final String password, final boolean useProxyAuth);
}
