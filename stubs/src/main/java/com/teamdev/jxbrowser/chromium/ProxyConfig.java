// Stand-in for the engine library (see README): picks the proxy for a URL's scheme.
package com.teamdev.jxbrowser.chromium;

import java.net.Proxy;

public interface ProxyConfig {

    Proxy getProxy(String scheme);
}
