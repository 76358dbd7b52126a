// Stand-in for the engine library (see README): gets each page's title.
package com.teamdev.jxbrowser.chromium.events;

public interface TitleListener {

    void onTitleChange(TitleEvent event);
}
