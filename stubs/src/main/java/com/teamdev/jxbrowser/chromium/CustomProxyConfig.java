// Stand-in for the engine library (see README): one proxy server per scheme.
package com.teamdev.jxbrowser.chromium;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Other schemes and null servers get Proxy.NO_PROXY, and proxy addresses are left unresolved.
 */
public class CustomProxyConfig implements ProxyConfig {

    private final HostPortPair http;
    private final HostPortPair https;
    private final HostPortPair ftp;

    public CustomProxyConfig(HostPortPair http, HostPortPair https, HostPortPair ftp) {
        this.http = http;
        this.https = https;
        this.ftp = ftp;
    }

    @Override
    public Proxy getProxy(String scheme) {
        HostPortPair server = "http".equals(scheme) ? http : "https".equals(scheme) ? https : "ftp".equals(scheme) ? ftp : null;
        return server == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(server.host, server.port));
    }
}
