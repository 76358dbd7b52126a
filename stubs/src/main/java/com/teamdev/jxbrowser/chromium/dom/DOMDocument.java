// Stand-in for the engine library (see README): the root element of the page's HTML document.
package com.teamdev.jxbrowser.chromium.dom;

import javax.swing.text.Element;

public class DOMDocument extends DOMNode {

    public DOMDocument(Element root) {
        super(root);
    }
}
