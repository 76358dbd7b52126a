// Stand-in for the engine library (see README): gives the container for a popup.
package com.teamdev.jxbrowser.chromium;

public interface PopupHandler {

    PopupContainer handlePopup(PopupParams params);
}
