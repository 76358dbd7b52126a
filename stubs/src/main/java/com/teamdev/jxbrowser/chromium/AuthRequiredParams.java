// Stand-in for the engine library (see README): an authentication challenge and the credentials given for it.
package com.teamdev.jxbrowser.chromium;

/**
 * Holds only isProxy, unlike JxBrowser's, which also gives host, port and realm.
 */
public class AuthRequiredParams {

    private final boolean proxy;
    String username;
    String password;

    AuthRequiredParams(boolean proxy) {
        this.proxy = proxy;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
