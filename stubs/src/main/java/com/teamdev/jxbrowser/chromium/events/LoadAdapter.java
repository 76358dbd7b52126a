// Stand-in for the engine library (see README): a LoadListener that does nothing.
package com.teamdev.jxbrowser.chromium.events;

public class LoadAdapter implements LoadListener {

    @Override
    public void onFinishLoadingFrame(FinishLoadingEvent event) {
    }

    @Override
    public void onFailLoadingFrame(FailLoadingEvent event) {
    }
}
