// Stand-in for the engine library (see README): a load failed with a net error code; every stand-in event is a main-frame event.
package com.teamdev.jxbrowser.chromium.events;

public class FailLoadingEvent {

    private final int errorCode;
    private final String validatedURL;

    public FailLoadingEvent(int errorCode, String validatedURL) {
        this.errorCode = errorCode;
        this.validatedURL = validatedURL;
    }

    public boolean isMainFrame() {
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getValidatedURL() {
        return validatedURL;
    }
}
