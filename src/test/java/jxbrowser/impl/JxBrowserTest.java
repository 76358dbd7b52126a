/*
 * Exercises JxBrowser end to end against a local HTTP server: history and reload, error pages,
 * content and scripts, search, URL acceptors, popups, link status and titles, screenshots, node
 * lookup and disposal. The engine is initialized once for the class, and each test gets a new
 * browser from create and gives it up in dispose. Hovers and clicks are sent as Swing mouse events
 * at points worked out from text offsets in the view, so several tests cast the browser's
 * component to JEditorPane and rely on its document and layout.
 */
package jxbrowser.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserFunction;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;
import com.teamdev.jxbrowser.chromium.dom.DOMNode;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.StatusEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.Document;

import jxbrowser.api.NavigationUrlAcceptor;
import jxbrowser.util.JxBrowserUtils;

import static org.junit.Assert.*;

public class JxBrowserTest {

    private static String site;
    private JxBrowser browser;

    /**
     * Every path of the local server is a page naming its path and the request's number.
     */
    @BeforeClass
    public static void startEngineAndServer() throws Exception {
        assertTrue(JxBrowserUtils.initialize(Files.createTempDirectory("app").toFile(), "TestApp"));
        // Every request takes the next number, so two fetches of the same path give different
        // pages; the refresh check relies on this to tell a real refetch from a reshown page.
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Holding /slow for three seconds keeps its load under way when the test calls
                // stop.
                if (path.equals("/slow")) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignore) {
                    }
                }
                byte[] page = ("<html><head><title>Title " + path + "</title></head><body>page " + path
                        + " #" + requests.incrementAndGet() + "</body></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        // The cached thread pool lets a sleeping /slow request run alongside other requests
        // instead of holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void create() {
        browser = JxBrowserUtils.createBrowser();
    }

    @After
    public void dispose() {
        browser.dispose();
    }

    @Test
    public void navigatesBackForwardReloadAndStop() throws Exception {
        final List<Integer> failures = new CopyOnWriteArrayList<Integer>();
        browser.addNavigationListener(new LoadAdapter() {
            @Override
            public void onFailLoadingFrame(FailLoadingEvent event) {
                failures.add(event.getErrorCode());
            }
        });
        // navigateBlocked returns only after the page is in, while navigate returns at once, which
        // is why isLoading is still true before waitReady.
        browser.navigateBlocked(site + "/one");
        browser.navigate(site + "/two");
        assertTrue(browser.isLoading());
        browser.waitReady();
        assertTrue(browser.getContent().contains("page /two"));
        assertTrue(browser.canGoBack());
        assertFalse(browser.canGoForward());

        // Back and forward are checked with no wait, so the test expects moves through history to
        // show the kept page at once.
        browser.goBack();
        assertTrue(browser.getContent().contains("page /one"));
        assertEquals(site + "/one", browser.getCurrentNavigationEntry().getURL());
        browser.goForward();
        assertEquals(site + "/two", browser.getCurrentLocation());
        String before = browser.getContent();
        browser.refresh();
        browser.waitReady();
        assertTrue(browser.getContent().contains("page /two"));
        // The request number in the body changes only if the page was fetched again.
        assertNotEquals("fetched again", before, browser.getContent());

        // The slow load is stopped before its answer arrives, so the location stays at /two, and
        // the only failure recorded is the -3 that stop reports.
        browser.navigate(site + "/slow");
        browser.stop();
        assertFalse(browser.isLoading());
        assertEquals(site + "/two", browser.getCurrentLocation());
        assertEquals("[-3]", failures.toString());
    }

    @Test
    public void showsErrorPageOnlyForListedErrors() throws Exception {
        // Binding to port 0 and then closing the socket yields a port nothing listens on, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        browser.navigateBlocked(closed);
        assertTrue(browser.getContent().contains("Page Unavailable"));
        // The error page must name the application that was passed to initialize.
        assertTrue(browser.getContent().contains("TestApp"));
        assertEquals(closed, browser.getCurrentLocation());

        // A missing file (-6) is not in the list: the page stays as it was.
        browser.setContent("<p>kept</p>");
        // navigate returns at once, so the latch waits for the failure event; the listener also
        // checks that its code is -6.
        final CountDownLatch failed = new CountDownLatch(1);
        browser.addNavigationListener(new LoadAdapter() {
            @Override
            public void onFailLoadingFrame(FailLoadingEvent event) {
                assertEquals(-6, event.getErrorCode());
                failed.countDown();
            }
        });
        browser.navigate(new File("missing.html").toURI().toString());
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals("<p>kept</p>", browser.getContent());
    }

    @Test
    public void setsContentAndRunsScript() {
        browser.setContent("<html><body><p>first</p></body></html>");
        // getContent must give back the markup exactly as it was set.
        assertEquals("<html><body><p>first</p></body></html>", browser.getContent());
        assertEquals("html", browser.getDocument().getNodeName());
        browser.setContent("<p>second</p>", "UTF-8");
        assertEquals("<p>second</p>", browser.getContent());

        // executeScript hands results back as strings, so the sum 1 + 2 comes back as "3".
        assertEquals("ab", browser.executeScript("'a' + 'b'"));
        assertEquals("3", browser.executeScript("1 + 2"));
        browser.registerFunction("twice", new BrowserFunction() {
            @Override
            public JSValue invoke(JSValue... args) {
                return new JSValue(args[0].getString() + args[0].getString());
            }
        });
        assertEquals("hoho", browser.executeScript("twice('ho')"));
        // The encoding passed is chosen to differ from the current file.encoding, so the assertion
        // below would catch a call that changes the system property and does not restore it.
        String encoding = System.getProperty("file.encoding");
        browser.executeJavaScript("1", "ISO-8859-1".equals(encoding) ? "UTF-16" : "ISO-8859-1");
        assertEquals(encoding, System.getProperty("file.encoding"));
    }

    @Test
    public void findsNextAndPreviousMatch() throws Exception {
        browser.setContent("<p>Word word word</p>");
        JEditorPane view = (JEditorPane) browser.getComponent();
        // In "Word word word" the first case-sensitive match is the second word, so second is its
        // offset; the third word then starts at second + 5.
        int second = offsetOf("word");
        JxBrowserSearchParams word = new JxBrowserSearchParams("word", true);
        browser.findNext(word);
        assertEquals(second, view.getSelectionStart());
        browser.findNext(word);
        assertEquals(second + 5, view.getSelectionStart());
        // Searching back from second + 5 finds second. Searching back from second finds nothing
        // before it, because "Word" differs in case, so the search wraps to the last match.
        browser.findPrevious(word);
        assertEquals(second, view.getSelectionStart());
        browser.findPrevious(word);
        assertEquals("wraps to the last", second + 5, view.getSelectionStart());
        // Ignoring case, nothing follows the last match, so the search wraps to "Word" at second -
        // 5. With case kept, "WORD" has no match, and the selection is cleared.
        browser.getSearch().findNext(new JxBrowserSearchParams("WORD", false));
        assertEquals("wraps to the first", second - 5, view.getSelectionStart());
        browser.getSearch().findNext(new JxBrowserSearchParams("WORD", true));
        assertNull(view.getSelectedText());
    }

    @Test
    public void loadsOnlyAcceptedUrls() throws Exception {
        // The acceptor refuses any URL ending in /blocked, so neither navigate nor a click on the
        // link may start a load. The location must stay about:blank, while /open still loads.
        browser.addNavigationUrlAcceptor(new NavigationUrlAcceptor() {
            @Override
            public boolean acceptURL(String url) {
                return !url.endsWith("/blocked");
            }
        });
        browser.setContent("<a href='" + site + "/blocked'>blocked</a>");
        browser.navigate(site + "/blocked");
        click("blocked");
        assertFalse(browser.isLoading());
        assertEquals("about:blank", browser.getCurrentLocation());
        browser.navigateBlocked(site + "/open");
        assertTrue(browser.getContent().contains("page /open"));
    }

    @Test
    public void opensPopupsOnlyWithHandlerAndFollowsLinks() throws Exception {
        final List<String> titles = new CopyOnWriteArrayList<String>();
        final List<String> statuses = new CopyOnWriteArrayList<String>();
        browser.addTitleListener(new TitleListener() {
            @Override
            public void onTitleChange(TitleEvent event) {
                titles.add(event.getTitle());
            }
        });
        browser.addStatusListener(new StatusListener() {
            @Override
            public void onStatusChange(StatusEvent event) {
                statuses.add(event.getText());
            }
        });
        browser.setContent("<html><head><title>Links</title></head><body><p><a href='" + site + "/popup' target='_blank'>popup</a>"
                + "</p><p><a href='" + site + "/plain'>plain</a></p></body></html>");
        // setContent must fire exactly one title event, carrying the page's title.
        assertEquals("[Links]", titles.toString());
        mouse(MouseEvent.MOUSE_MOVED, pointOf("plain"));
        // The second move goes to a point meant to lie off both links, so leaving the link must
        // report an empty status; the list holds the hovered URL and then "".
        mouse(MouseEvent.MOUSE_MOVED, new Point(390, 290));
        assertEquals("[" + site + "/plain, ]", statuses.toString());

        // With no popup handler set, a target _blank link opens nothing, and the page stays as it
        // was.
        click("popup");
        assertFalse(browser.isLoading());
        assertEquals("about:blank", browser.getCurrentLocation());
        final List<Object> popup = new CopyOnWriteArrayList<Object>();
        // The handler records the popup URL first and then the new browser given to the container,
        // which is the order the two assertions read.
        browser.setPopupHandler(new PopupHandler() {
            @Override
            public PopupContainer handlePopup(PopupParams params) {
                popup.add(params.getURL());
                return new PopupContainer() {
                    @Override
                    public void insertBrowser(Browser browser, Rectangle bounds) {
                        popup.add(browser);
                    }
                };
            }
        });
        click("popup");
        assertEquals(site + "/popup", popup.get(0));
        assertTrue(popup.get(1) instanceof Browser);

        // A plain link navigates the same browser, and the last title event comes from the loaded
        // page.
        click("plain");
        browser.waitReady();
        assertEquals(site + "/plain", browser.getCurrentLocation());
        assertEquals("Title /plain", titles.get(titles.size() - 1));
    }

    @Test
    public void takesScreenShotAndFindsNodeAtPoint() throws Exception {
        browser.setContent("<html><body bgcolor='#00ff00'><table><tr><td>cell</td></tr></table></body></html>");
        // The expected value is the ARGB form of opaque #00ff00, the body's bgcolor, read from the
        // middle of a 400 by 300 shot.
        assertEquals(0xff00ff00, browser.getScreenShot(400, 300).getRGB(200, 150));
        Point cell = pointOf("cell");
        // From the node under the cell, findNode must reach the enclosing table even though
        // "TABLE" is given in upper case, and it must return null when no such node exists.
        DOMNode node = browser.getNodeAtPoint(cell.x, cell.y).getNode();
        assertEquals("table", JxBrowserUtils.findNode(node, "TABLE").getNodeName());
        assertNull(JxBrowserUtils.findNode(node, "ul"));
        // isEmpty must treat a string holding only whitespace as empty.
        assertTrue(JxBrowserUtils.isEmpty(" "));
    }

    @Test
    public void disposesAndLeavesRegistry() {
        JPanel window = new JPanel();
        // The view is placed in a panel so that dispose can be seen to detach it, and the registry
        // must map the engine browser back to this JxBrowser until disposal.
        window.add(browser.getComponent());
        assertSame(browser, JxBrowser.getBrowser(browser.getBrowser()));
        browser.dispose();
        assertNull(browser.getComponent().getParent());
        assertTrue(browser.isDisposed());
        assertNull(JxBrowser.getBrowser(browser.getBrowser()));

        // shutDownAll must dispose every browser still alive and leave the registry empty.
        JxBrowser other = JxBrowserUtils.createBrowser();
        JxBrowserUtils.shutDownAll();
        assertTrue(other.isDisposed());
        assertTrue(JxBrowser.getAllBrowsers().isEmpty());
    }

    /**
     * The offset is taken in the document's plain text, not in the markup, so it is one the view
     * can select and map to a point.
     */
    private int offsetOf(String text) throws Exception {
        Document document = ((JEditorPane) browser.getComponent()).getDocument();
        return document.getText(0, document.getLength()).indexOf(text);
    }

    /**
     * The view gets a size first so that modelToView has a layout to measure.
     */
    private Point pointOf(String text) throws Exception {
        JEditorPane view = (JEditorPane) browser.getComponent();
        view.setSize(400, 300);
        // One character past the start lands inside the word's box instead of on its left edge,
        // and the point is then placed halfway down the line.
        Rectangle box = view.modelToView(offsetOf(text) + 1);
        return new Point(box.x, box.y + box.height / 2);
    }

    private void click(String link) throws Exception {
        mouse(MouseEvent.MOUSE_CLICKED, pointOf(link));
    }

    private void mouse(int id, Point point) {
        // The event is sent straight to the component with button 1 and a click count of 1,
        // bypassing the system event queue.
        browser.getComponent().dispatchEvent(new MouseEvent(browser.getComponent(), id, 0, 0, point.x, point.y, 1, false, MouseEvent.BUTTON1));
    }
}
