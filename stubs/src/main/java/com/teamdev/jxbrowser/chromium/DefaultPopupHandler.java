// Stand-in for the engine library (see README): a PopupHandler with nothing of its own.
package com.teamdev.jxbrowser.chromium;

public abstract class DefaultPopupHandler implements PopupHandler {
}
