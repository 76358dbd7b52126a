// Stand-in for the engine library (see README): a page was shown; every stand-in event is a main-frame event.
package com.teamdev.jxbrowser.chromium.events;

public class FinishLoadingEvent {

    public boolean isMainFrame() {
        return true;
    }
}
