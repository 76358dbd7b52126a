// Stand-in for the engine library (see README): the element shown at a point of the view.
package com.teamdev.jxbrowser.chromium.dom;

public class DOMNodeAtPoint {

    private final DOMNode node;

    public DOMNodeAtPoint(DOMNode node) {
        this.node = node;
    }

    public DOMNode getNode() {
        return node;
    }
}
