// Stand-in for the engine library (see README): the status text: a link URL or "".
package com.teamdev.jxbrowser.chromium.events;

public class StatusEvent {

    private final String text;

    public StatusEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
