// Stand-in for the engine library (see README): drops key events before the page sees them.
package com.teamdev.jxbrowser.chromium;

import java.awt.event.KeyEvent;

public interface KeyFilter {

    /**
     * @return true to drop event
     */
    boolean isFilter(KeyEvent event);
}
