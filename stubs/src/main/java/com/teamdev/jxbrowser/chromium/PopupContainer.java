// Stand-in for the engine library (see README): places a popup browser.
package com.teamdev.jxbrowser.chromium;

import java.awt.Rectangle;

public interface PopupContainer {

    void insertBrowser(Browser browser, Rectangle bounds);
}
