// Stand-in for the engine library (see README): commands on the page's text.
package com.teamdev.jxbrowser.chromium;

public enum EditorCommand {
    SELECT_ALL
}
