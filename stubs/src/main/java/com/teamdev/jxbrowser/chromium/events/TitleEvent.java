// Stand-in for the engine library (see README): the page's new title.
package com.teamdev.jxbrowser.chromium.events;

public class TitleEvent {

    private final String title;

    public TitleEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
