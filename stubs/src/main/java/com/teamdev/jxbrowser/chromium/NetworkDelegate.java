// Stand-in for the engine library (see README): asked when a proxy (407) or a server (401) wants credentials.
package com.teamdev.jxbrowser.chromium;

public interface NetworkDelegate {

    /**
     * @return false to send the request again with the credentials set on params, true to cancel
     */
    boolean onAuthRequired(AuthRequiredParams params);
}
