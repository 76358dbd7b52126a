// Stand-in for the engine library (see README): kept by the browser; the stand-in shows no context menu.
package com.teamdev.jxbrowser.chromium;

public interface ContextMenuHandler {
}
