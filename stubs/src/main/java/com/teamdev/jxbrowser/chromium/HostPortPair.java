// Stand-in for the engine library (see README): a proxy server's address.
package com.teamdev.jxbrowser.chromium;

public class HostPortPair {

    final String host;
    final int port;

    public HostPortPair(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
