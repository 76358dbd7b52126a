// Stand-in for the engine library (see README): cancels every authentication.
package com.teamdev.jxbrowser.chromium;

public class DefaultNetworkDelegate implements NetworkDelegate {

    @Override
    public boolean onAuthRequired(AuthRequiredParams params) {
        return true;
    }
}
