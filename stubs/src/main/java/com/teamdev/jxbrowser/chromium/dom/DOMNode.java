// Stand-in for the engine library (see README): an element of the page's HTML document.
package com.teamdev.jxbrowser.chromium.dom;

import javax.swing.text.Element;

public class DOMNode {

    private final Element element;

    public DOMNode(Element element) {
        this.element = element;
    }

    public String getNodeName() {
        return element.getName();
    }

    public DOMNode getParent() {
        Element parent = element.getParentElement();
        return parent == null ? null : new DOMNode(parent);
    }
}
