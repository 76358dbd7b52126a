// Stand-in for the engine library (see README): gets the URL of the link under the mouse, "" when it leaves.
package com.teamdev.jxbrowser.chromium.events;

public interface StatusListener {

    void onStatusChange(StatusEvent event);
}
