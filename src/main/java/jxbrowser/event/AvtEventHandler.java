package jxbrowser.event;

import java.awt.AWTEvent;

/**
 * Receives the raw mouse, key and component events of a browser view.
 */
public interface AvtEventHandler {

    /**
     * Keys that the browser's key filter drops never reach this handler.
     */
    void onDispatchEvent(AWTEvent event);
}
