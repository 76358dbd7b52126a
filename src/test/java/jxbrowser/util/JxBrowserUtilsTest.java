/*
 * Walks JxBrowserUtils through its lifecycle in a fixed order. Creating a browser before
 * initialize must throw. A second initialize must reuse the extracted folder. Browsers made
 * directly or through a callback must join JxBrowser's registry. AWT events of a view must reach
 * an added handler, except keys the filter takes. A failed initialize must be remembered and
 * reported to every later caller. The Callback helper records the result and the thread it came
 * on, and create waits up to ten seconds for it.
 */
package jxbrowser.util;

import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.internal.ChromiumBuild;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import java.awt.AWTEvent;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jxbrowser.event.AvtEventHandler;
import jxbrowser.impl.JxBrowser;
import jxbrowser.impl.JxBrowserCreationCallback;

import static org.junit.Assert.*;

/**
 * The methods run in name order: JxBrowserUtils keeps its state from one to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JxBrowserUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(expected = RuntimeException.class)
    public void test1CreateBeforeInitializeThrows() {
        JxBrowserUtils.createBrowser();
    }

    @Test
    public void test2InitializeOnceAndCreate() throws Exception {
        // The marker lies in the folder named after the engine version; its modified time, set to
        // 1000 ms, survives the second initialize only if nothing is extracted again.
        File marker = new File(folder.getRoot(), "jxbrowser-chromium-" + ChromiumBuild.version() + "/chromium.version");
        assertTrue(JxBrowserUtils.initialize(folder.getRoot(), "App"));
        assertTrue(marker.setLastModified(1000));
        assertTrue(JxBrowserUtils.initialize(folder.getRoot(), "App"));
        assertEquals("the folder is reused, not extracted again", 1000, marker.lastModified());
        JxBrowserUtils.checkInit();

        JxBrowser browser = JxBrowserUtils.createBrowser();
        assertTrue(JxBrowser.getAllBrowsers().contains(browser));
        Callback callback = create();
        // The callback must arrive on a thread other than the test's own.
        assertNotSame(Thread.currentThread(), callback.thread);
        assertTrue(JxBrowser.getAllBrowsers().contains(callback.result));
    }

    @Test
    public void test3ForwardsAwtEventsButFilteredKeys() throws Exception {
        JxBrowser browser = JxBrowserUtils.createBrowser();
        final List<AWTEvent> events = new CopyOnWriteArrayList<AWTEvent>();
        JxBrowserUtils.addAvtEventHandler(new AvtEventHandler() {
            @Override
            public void onDispatchEvent(AWTEvent event) {
                events.add(event);
            }
        }, browser);
        browser.setKeyFilter(new KeyFilter() {
            @Override
            public boolean isFilter(KeyEvent event) {
                // Returning true for F5 keeps that key from the view, so the handler must never
                // see it.
                return event.getKeyCode() == KeyEvent.VK_F5;
            }
        });
        JComponent view = browser.getComponent();
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 9, 9, 0, false));
        // As the focus manager hands keys to the focused view.
        KeyboardFocusManager keys = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Keys go through the focus manager the way it hands keys to the focused view, which is
        // the path where the filter applies.
        keys.redispatchEvent(view, new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
        keys.redispatchEvent(view, new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
        // Resizing posts a COMPONENT_RESIZED event to the queue; the empty invokeAndWait returns
        // only after the event thread has reached it, so the resize has been handled before the
        // count.
        view.setSize(300, 200);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
        // Four events are expected: the press, the move, the 'a' key and the resize, with F5
        // missing.
        assertEquals(4, events.size());
        assertEquals(MouseEvent.MOUSE_PRESSED, events.get(0).getID());
        assertEquals(MouseEvent.MOUSE_MOVED, events.get(1).getID());
        assertEquals(KeyEvent.VK_A, ((KeyEvent) events.get(2)).getKeyCode());
        assertEquals(ComponentEvent.COMPONENT_RESIZED, events.get(3).getID());
    }

    @Test
    public void test4ExtractionFailureIsKept() throws Exception {
        // newFile yields a plain file, so it cannot serve as the extraction folder, and initialize
        // fails with an IOException.
        assertFalse(JxBrowserUtils.initialize(folder.newFile(), "App"));
        assertFalse(JxBrowserUtils.isInitialized());
        Throwable error = JxBrowserUtils.getInitError();
        assertTrue(error instanceof IOException);
        // After a failed initialize, createBrowser returns null instead of throwing as it did in
        // test1. checkInit and the callback both report the same stored error.
        assertNull(JxBrowserUtils.createBrowser());
        try {
            JxBrowserUtils.checkInit();
            fail();
        } catch (RuntimeException e) {
            assertSame(error, e.getCause());
        }
        assertSame(error, create().result);
    }

    /**
     * Starts an asynchronous creation and fails the test if the callback has not answered within
     * ten seconds.
     */
    private static Callback create() throws InterruptedException {
        Callback callback = new Callback();
        JxBrowserUtils.createBrowser(callback);
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        return callback;
    }

    private static class Callback implements JxBrowserCreationCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object result;
        volatile Thread thread;

        @Override
        public void browserCreated(JxBrowser browser) {
            finish(browser);
        }

        @Override
        public void browserCreationFailed(Throwable e) {
            finish(e);
        }

        private void finish(Object value) {
            result = value;
            thread = Thread.currentThread();
            done.countDown();
        }
    }
}
