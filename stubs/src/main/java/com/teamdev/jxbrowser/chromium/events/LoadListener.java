// Stand-in for the engine library (see README): load events of the main frame.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener {

    void onFinishLoadingFrame(FinishLoadingEvent event);

    void onFailLoadingFrame(FailLoadingEvent event);
}
