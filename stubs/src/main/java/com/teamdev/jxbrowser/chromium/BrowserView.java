// Stand-in for the engine library (see README): a non-editable Swing HTML pane shows the page.
package com.teamdev.jxbrowser.chromium;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

/**
 * Getting the image of a pane with zero width or height throws, since BufferedImage needs both
 * sizes to be at least one.
 */
public class BrowserView {

    private volatile KeyFilter keyFilter;

    final JEditorPane pane = new JEditorPane() {
        @Override
        protected void processKeyEvent(KeyEvent e) {
            KeyFilter filter = keyFilter;
            if (filter == null || !filter.isFilter(e)) {
                super.processKeyEvent(e);
            }
        }
    };

    BrowserView() {
        pane.setEditable(false);
        pane.setContentType("text/html");
    }

    public JComponent getComponent() {
        return pane;
    }

    public void updateSize(int width, int height) {
        pane.setSize(width, height);
    }

    public Image getImage() {
        BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = image.getGraphics();
        pane.paint(graphics);
        graphics.dispose();
        return image;
    }

    public void setKeyFilter(KeyFilter keyFilter) {
        this.keyFilter = keyFilter;
    }
}
