/*
 * Wraps one Chromium Browser with helpers for navigation, content, scripts, screenshots, search
 * and listeners, and keeps every constructed wrapper in a static registry so it can be found again
 * from its Browser. The constructor blocks pop-ups and installs a load listener. When a main-frame
 * load fails with one of a fixed set of error codes, that listener waits for loading to stop and
 * shows a built-in HTML error page. Blocking navigation registers a finish listener before loading
 * starts and waits on a latch. Disposal removes the wrapper from the registry, detaches the Swing
 * view and then disposes the browser.
 */
package jxbrowser.impl;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserFunction;
import com.teamdev.jxbrowser.chromium.BrowserView;
import com.teamdev.jxbrowser.chromium.CacheStorage;
import com.teamdev.jxbrowser.chromium.ContextMenuHandler;
import com.teamdev.jxbrowser.chromium.CookieStorage;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.DefaultPopupHandler;
import com.teamdev.jxbrowser.chromium.EditorCommand;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.LoadHTMLParams;
import com.teamdev.jxbrowser.chromium.LoadParams;
import com.teamdev.jxbrowser.chromium.NavigationEntry;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.dom.DOMDocument;
import com.teamdev.jxbrowser.chromium.dom.DOMNodeAtPoint;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JComponent;

import jxbrowser.api.BrowserSearch;
import jxbrowser.api.NavigationUrlAcceptor;
import jxbrowser.util.JxBrowserUtils;

public class JxBrowser {
    /**
     * Shared by all instances and changed by the constructor and dispose. Membership uses equals
     * and hashCode, which compare only the wrapped Browser, so a second wrapper around the same
     * Browser is not added.
     */
    private static Set<JxBrowser> browsers = new HashSet<JxBrowser>();

    private final Browser browser;
    private final BrowserSearch search;

    /**
     * The wrapper is registered last, after its pop-up handler and failure listener are installed.
     * The search helper is given this reference before the constructor finishes.
     */
    public JxBrowser(final Browser browser) {
        this.browser = browser;
        search = new JxBrowserSearch(this);
        disablePopup();
        addFailedLoadingListener(browser);
        browsers.add(this);
    }

    private void addFailedLoadingListener(final Browser browser) {
        browser.addLoadListener(new LoadAdapter() {
            @Override
            public void onFailLoadingFrame(FailLoadingEvent failLoadingEvent) {
                // Subframe failures are ignored, so an iframe error never replaces the whole page.
                if (failLoadingEvent.isMainFrame()) {
                    final int errorCode = failLoadingEvent.getErrorCode();
                    // The codes are already ascending, and sorting keeps binarySearch valid if the
                    // list is edited. Any other error code leaves the failed page as the engine
                    // shows it.
                    final int[] codes = new int[]{-105, -104, -103, -102, -101, -2};
                    Arrays.sort(codes);
                    if (Arrays.binarySearch(codes, errorCode) >= 0) {
                        try {
                            // A limit of zero waits with no timeout until loading stops, so the
                            // error page is loaded only after the failed load has settled. An
                            // interrupt ends the wait early, and the page is still loaded.
                            waitReady(browser, 0);
                        } catch (InterruptedException ignore) {
                        }
                        final String html = new StringBuilder("<html><div>")
                                .append("<p style=\"font-family: Arial, sans-serif;font-weight:bold;font-size:25px;\">")
                                .append("Page Unavailable").append("</p>\n")
                                .append("<p style=\"font-family: Arial, sans-serif;\">")
                                .append("Unfortunately, ").append(JxBrowserUtils.appName)
                                .append(" hasn't managed to load the page you've specified.")
                                .append(" Here are some possible reasons.").append("</p>")
                                .append("<ul style=\"font-family: Arial, sans-serif;\">")
                                .append("<li style=\"margin-bottom: 10px;\">The page may be temporarily ")
                                .append("<span style=\"font-weight:bold\">down</span>")
                                .append(" or ")
                                .append("<span style=\"font-weight:bold\">deleted</span> ")
                                .append("from the website for good (it won't open in other browsers if this is the case),")
                                .append("</li>")
                                .append("<li style=\"margin-bottom: 10px;\">The URL might have been ")
                                .append("<span style=\"font-weight:bold\">misprinted</span>,").append("</li>")
                                .append("<li style=\"margin-bottom: 10px;\">There may be something wrong with the ")
                                .append("<span style=\"font-weight:bold\">Internet connection</span>")
                                .append(" on your computer (if so, no other pages will load).").append("</li>")
                                .append("</ul>")
                                .append("<p style=\"font-family: Arial, sans-serif;\">")
                                .append("Please <a href=\"http://www.vendor-site.example/support/\">send the URL to support</a>")
                                .append(" if you are now able to open it in other web browsers.")
                                .append(" We'll get back to you within one business day at the most.")
                                .append("</p></div></html>")
                                .toString();
                        // The validated URL is passed as the base URL, so the error page is tied
                        // to the address that failed.
                        browser.loadHTML(new LoadHTMLParams(html, "UTF-8", failLoadingEvent.getValidatedURL()));
                    }
                }
            }
        });
    }

    /**
     * Package-private accessor used by findBrowser when matching registry entries.
     */
    Browser getBrowser() {
        return browser;
    }

    public JComponent getComponent() {
        return browser.getView().getComponent();
    }

    public void navigate(final String url) {
        browser.loadURL(url);
    }

    /**
     * Returns only after the main frame finishes loading. After 45 seconds without that, it throws
     * a RuntimeException wrapping TimeoutException.
     */
    public void navigateBlocked(final String url) throws InterruptedException {
        invokeAndWaitReady(new Runnable() {
            public void run() {
                navigate(url);
            }
        });
    }

    public void waitReady() throws InterruptedException {
        waitReady(0);
    }

    public void waitReady(int milliseconds) throws InterruptedException {
        waitReady(browser, milliseconds);
    }

    /**
     * Polls isLoading every 25 ms. A positive limit is counted in 25 ms steps, and the check uses
     * <=, so the wait overshoots. For 100 ms, all goes 25, 50, 75, 100, 125, so five sleeps (125
     * ms) happen before the loop ends. Zero never advances all, so the wait has no limit and lasts
     * until loading stops. A negative limit returns at once.
     */
    private static void waitReady(Browser browser, int milliseconds) throws InterruptedException {
        int all = 0;
        while (browser.isLoading() && all <= milliseconds) {
            if (milliseconds > 0) {
                all += 25;
            }
            TimeUnit.MILLISECONDS.sleep(25);
        }
    }

    public void goBack() {
        browser.goBack();
    }

    public void goForward() {
        browser.goForward();
    }

    public void setContent(final String pageContent) {
        browser.loadHTML(pageContent);
    }

    public void setContent(final String pageContent, final String enc) {
        // Passes a null base URL; only the explicit encoding differs from the single-argument
        // form.
        browser.loadHTML(new LoadHTMLParams(pageContent, enc, null));
    }

    public void executeCommand(final EditorCommand editorCommand, final String value) {
        browser.executeCommand(editorCommand, value);
    }

    public void stop() {
        browser.stop();
    }

    public void refresh() {
        browser.reload();
    }

    public String getCurrentLocation() {
        return browser.getURL();
    }

    public String getContent() {
        return browser.getHTML();
    }

    public boolean canGoBack() {
        return browser.canGoBack();
    }

    public boolean canGoForward() {
        return browser.canGoForward();
    }

    /**
     * The live view is resized to the requested size before its image is taken, and the new size
     * stays after the call.
     */
    public BufferedImage getScreenShot(int width, int height) {
        final BrowserView view = browser.getView();
        view.updateSize(width, height);
        final Image image = view.getImage();
        // The view image is drawn at the origin into a new ABGR image of exactly width by height,
        // so any part of it outside that area is clipped.
        final BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        final Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
        graphics.drawImage(image, 0, 0, null);
        return bufferedImage;
    }

    public JSValue executeJavaScript(String s) {
        // Defaults to UTF-8, so the charset switch happens only when the JVM default differs from
        // that name.
        return executeJavaScript(s, "UTF-8");
    }

    /**
     * Script text is evaluated while the JVM default charset matches enc, and the old encoding is
     * restored afterwards, also when the script call throws. This changes a process-wide setting
     * for the duration of the call.
     */
    public JSValue executeJavaScript(String s, String enc) {
        final String systemEncoding = System.getProperty("file.encoding");
        // The names are compared with equals, so a different spelling such as utf-8 versus UTF-8
        // still triggers the switch and the later restore.
        final boolean needReset = !systemEncoding.equals(enc);
        if (needReset) {
            resetCharset(enc);
        }
        try {
            return browser.executeJavaScriptAndReturnValue(s);
        } finally {
            // Runs in finally, so the saved encoding comes back even when the script call throws.
            if (needReset) {
                resetCharset(systemEncoding);
            }
        }
    }

    // Switches the JVM default charset by clearing its cached value
    private void resetCharset(String enc) {
        System.setProperty("file.encoding", enc);
        try {
            // Clearing Charset's private cached default makes the next Charset.defaultCharset()
            // call re-read "file.encoding". If the field is absent or inaccessible (from Java 9 on
            // setAccessible throws a RuntimeException unless java.nio.charset is opened), only
            // the property changes.
            final Field charset = Charset.class.getDeclaredField("defaultCharset");
            charset.setAccessible(true);
            charset.set(null, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (RuntimeException e) {
        }
    }

    public String executeScript(String s) {
        return executeScript(s, "UTF-8");
    }

    public String executeScript(String s, String enc) {
        final JSValue jsValue = executeJavaScript(s, enc);
        // String results are unwrapped. Any other JSValue is rendered by its toString.
        return jsValue.isString() ? jsValue.getString() : jsValue.toString();
    }

    public DOMDocument getDocument() {
        return browser.getDocument();
    }

    /**
     * The wrapper leaves the registry first, so getBrowser no longer finds it. The Swing component
     * is then detached and its parent invalidated for relayout before the browser itself is
     * disposed. A view with no parent goes straight to disposal.
     */
    public void dispose() {
        browsers.remove(this);
        final Container parent = browser.getView().getComponent().getParent();
        if (parent != null) {
            parent.remove(browser.getView().getComponent());
            browser.getView().getComponent().removeNotify();
            parent.invalidate();
        }
        browser.dispose();
    }

    public CookieStorage getCookieStorage() {
        return browser.getCookieStorage();
    }

    public CacheStorage getCacheStorage() {
        return browser.getCacheStorage();
    }

    /**
     * Equality depends only on the wrapped Browser, which matches how the registry and findBrowser
     * identify wrappers.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof JxBrowser))
            return false;

        JxBrowser jxBrowser = (JxBrowser) o;

        if (!browser.equals(jxBrowser.browser))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals so HashSet membership works for the registry.
        return browser.hashCode();
    }

    public BrowserSearch getSearch() {
        return search;
    }

    public void findPrevious(JxBrowserSearchParams jxBrowserSearchParams) {
        search.findPrevious(jxBrowserSearchParams);
    }

    public void findNext(JxBrowserSearchParams jxBrowserSearchParams) {
        search.findNext(jxBrowserSearchParams);
    }

    /**
     * The acceptor's answer is negated: onLoad returns true for URLs the acceptor rejects and
     * false for those it accepts. Each call installs a new load handler in place of the previous
     * one, so only the latest acceptor is consulted.
     */
    public void addNavigationUrlAcceptor(final NavigationUrlAcceptor navigationUrlAcceptor) {
        browser.setLoadHandler(new DefaultLoadHandler() {
            public boolean onLoad(LoadParams loadParams) {
                return !navigationUrlAcceptor.acceptURL(loadParams.getURL());
            }
        });
    }

    private void disablePopup() {
        browser.setPopupHandler(new DisablePopupHandler());
    }

    /**
     * Replaces the pop-up blocker that the constructor installed.
     */
    public void setPopupHandler(final PopupHandler popupHandler) {
        browser.setPopupHandler(popupHandler);
    }

    /**
     * Linear scan of the registry. Returns null for a Browser that was never wrapped or whose
     * wrapper was disposed.
     */
    public static JxBrowser getBrowser(Browser browser) {
        return findBrowser(browser, browsers);
    }

    private static JxBrowser findBrowser(Browser browser, Set<JxBrowser> jxBrowsers) {
        for (JxBrowser jxBrowser : jxBrowsers) {
            if (jxBrowser.getBrowser().equals(browser)) {
                return jxBrowser;
            }
        }
        return null;
    }

    /**
     * Supplies a container whose insertBrowser does nothing, so a pop-up browser is never placed
     * into any window by this handler.
     */
    private static class DisablePopupHandler extends DefaultPopupHandler {
        public PopupContainer handlePopup(PopupParams popupParams) {
            return new PopupContainer() {
                public void insertBrowser(Browser browser, Rectangle rectangle) {
                }
            };
        }
    }

    /**
     * Mouse, key and component listeners are attached to the view's Swing component, not to the
     * Browser.
     */
    public void addMouseListener(final MouseListener mouseListener) {
        getAvtComponent().addMouseListener(mouseListener);
    }

    public void addKeyListener(final KeyListener listener) {
        getAvtComponent().addKeyListener(listener);
    }

    public void addComponentListener(final ComponentListener componentListener) {
        getAvtComponent().addComponentListener(componentListener);
    }

    private JComponent getAvtComponent() {
        return browser.getView().getComponent();
    }

    /**
     * Added alongside the failure listener from the constructor rather than replacing it.
     */
    public void addNavigationListener(final LoadListener loadListener) {
        browser.addLoadListener(loadListener);
    }

    public void addTitleListener(final TitleListener titleListener) {
        browser.addTitleListener(titleListener);
    }

    public void addStatusListener(final StatusListener statusListener) {
        browser.addStatusListener(statusListener);
    }

    public void setKeyFilter(final KeyFilter keyFilter) {
        browser.getView().setKeyFilter(keyFilter);
    }

    public void setContextMenuHandler(final ContextMenuHandler contextMenuHandler) {
        browser.setContextMenuHandler(contextMenuHandler);
    }

    public void registerFunction(final String functionName, final BrowserFunction browserFunction) {
        browser.registerFunction(functionName, browserFunction);
    }

    /**
     * Same state as isLoading, inverted, and read at the moment of the call.
     */
    public boolean isNavigationFinished() {
        return !browser.isLoading();
    }

    public boolean isDisposed() {
        return browser.isDisposed();
    }

    public boolean isLoading() {
        return browser.isLoading();
    }

    public NavigationEntry getCurrentNavigationEntry() {
        return browser.getCurrentNavigationEntry();
    }

    public DOMNodeAtPoint getNodeAtPoint(int x, int y) {
        return browser.getNodeAtPoint(x, y);
    }

    /**
     * The listener is added before the runnable runs, so a main-frame finish that arrives quickly
     * is not missed. Subframe finishes do not release the latch.
     */
    private void invokeAndWaitReady(final Runnable runnable) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        final LoadAdapter listener = new LoadAdapter() {
            public void onFinishLoadingFrame(FinishLoadingEvent event) {
                if (event.isMainFrame()) {
                    latch.countDown();
                }
            }
        };
        browser.addLoadListener(listener);
        try {
            runnable.run();
            // A timeout becomes an unchecked RuntimeException wrapping TimeoutException, so only
            // InterruptedException is declared to callers.
            if (!latch.await(45, TimeUnit.SECONDS)) {
                throw new RuntimeException(new TimeoutException());
            }
        } finally {
            // Removed in finally whether the wait succeeds, times out or is interrupted, so
            // listeners do not pile up across calls.
            browser.removeLoadListener(listener);
        }
    }

    /**
     * Returns the live registry set, not a copy, so changes made through it affect lookups by
     * getBrowser.
     */
    public static Set<JxBrowser> getAllBrowsers() {
        return browsers;
    }

}
