/*
 * Wraps a Chromium-based browser library so that the application can set up one shared browser
 * environment and then create browsers from it. initialize must run first: it extracts the
 * Chromium files under the application directory, builds the shared BrowserContext and default
 * proxy config, and sets the Chromium switches. It records any extraction failure in initError,
 * which the creation methods and checkInit then report. Browsers are created either on the calling
 * thread or on a BrowserCreator thread that reports to a callback. The remaining helpers forward
 * AWT input and component events to a handler, set the proxy and user agent, and search a DOM
 * node's ancestors.
 */
package jxbrowser.util;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserFactory;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.dom.DOMNode;
import com.teamdev.jxbrowser.chromium.internal.ChromiumBuild;
import com.teamdev.jxbrowser.chromium.internal.ChromiumExtractor;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.swing.JFrame;

import jxbrowser.api.ChromiumProxyConfig;
import jxbrowser.event.AvtEventHandler;
import jxbrowser.impl.JxBrowser;
import jxbrowser.impl.JxBrowserChromiumProxyConfig;
import jxbrowser.impl.JxBrowserCreationCallback;

public class JxBrowserUtils {

    /**
     * Lowercased once at class load, so isOSX only needs a prefix check.
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    /**
     * Set by initialize. setManualProxy and browser creation dereference it, so calling either
     * before initialize fails with a NullPointerException.
     */
    private static ChromiumProxyConfig proxyConfig;
    /**
     * Only a failed Chromium extraction in initialize sets this. As long as it stays null,
     * isInitialized reports true, even before initialize has run.
     */
    private static Throwable initError;
    /**
     * Static, so the single creation retry is shared by the whole process. Once any creation has
     * retried, every later failure is thrown at once.
     */
    private static boolean tryAgain = true;
    public static String appName;

    /**
     * The one context shared by every browser that BrowserCreator makes. Its data directory is
     * computed in initialize.
     */
    private static BrowserContext browserContext;

    static {
        // Runs at class load, so the library loggers are limited to warnings before any browser is
        // created.
        LoggerProvider.getBrowserLogger().setLevel(Level.WARNING);
        LoggerProvider.getIPCLogger().setLevel(Level.WARNING);
        LoggerProvider.getChromiumProcessLogger().setLevel(Level.WARNING);
    }

    /**
     * Returns at once. The callback runs later on the new creator thread, not on the caller's
     * thread.
     */
    public static void createBrowser(JxBrowserCreationCallback callBack) {
        BrowserCreator creator = new BrowserCreator(callBack);
        creator.start();
    }

    public static JxBrowser createBrowser() {
        // On a recorded init error this returns null instead of throwing. Any creation failure,
        // after the one retry, comes back wrapped in a RuntimeException.
        if (initError == null) {
            try {
                return new BrowserCreator().create();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }

        } else {
            return null;
        }
    }

    public static void shutDownAll() {
        // Disposes a copy of the browser set, so the loop is unaffected if disposing changes that
        // collection. An exception from one browser is swallowed and does not stop the rest.
        Set<JxBrowser> allBrowsers = new HashSet<>(JxBrowser.getAllBrowsers());
        for (JxBrowser next : allBrowsers) {
            if (next != null) {
                try {
                    next.dispose();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static boolean initialize(File applicationDir, String appName) throws IOException {
        JxBrowserUtils.appName = appName;
        String chromiumVersion = ChromiumBuild.version();
        // With applicationDir /opt/app on a '/' system, this gives
        // /opt/app/jxbrowser-chromium-<build version>, and the data path gets /data added to it.
        String path = applicationDir.getCanonicalPath() + File.separator + "jxbrowser-chromium-" + chromiumVersion;
        String dataPath = path + File.separator + "data";

        // A 75-character data path on macOS becomes 76 characters ending in 's'.
        dataPath = correctDataPath(dataPath);

        browserContext = new BrowserContext(dataPath);
        proxyConfig = JxBrowserChromiumProxyConfig.createDefault();

        // The Chromium directory must be set before extraction, and the switches are only set if
        // extraction succeeds.
        BrowserPreferences.setChromiumDir(path);
        try {
            ChromiumExtractor chromiumExtractor = ChromiumExtractor.create();
            if (chromiumExtractor.shouldExtract(path)) {
                chromiumExtractor.extract(path);
            }
        } catch (Exception e) {
            // Records the failure so that later createBrowser calls return null and checkInit
            // throws. The false return is the caller's only other signal.
            initError = e;
            e.printStackTrace();
            return false;
        }
        BrowserPreferences.setChromiumSwitches("--automation-channel",
                "--automation-reinitialize-on-channel-error",
                "--debug-on-start", "--enable-autologin",
                "--stable-release-mode",
                "--enable-file-cookies",
                "--no-default-browser-check",
                "--no-experiments",
                "--touch-events",
                "--allow-cross-origin-auth-prompt",
                "--disable-gpu");

        return true;
    }

    // On macOS, a data path of exactly 75 characters gets one extra character appended.
    private static String correctDataPath(String dataPath) {
        if (dataPath.length() == 75 && isOSX()) {
            dataPath += 's';
            System.err.println(dataPath);
        }
        return dataPath;
    }

    private static boolean isOSX() {
        return (OS_NAME != null) && OS_NAME.startsWith("mac os x");
    }

    public static boolean isInitialized() {
        return initError == null;
    }

    public static Throwable getInitError() {
        return initError;
    }


    public static void addAvtEventHandler(final AvtEventHandler handler, JxBrowser browser) {
        // One adapter serves clicks, presses, enter and exit through the browser, and motion and
        // wheel through its component. Each call adds new listeners, so calling this twice
        // forwards every event twice.
        BrowserEventMouseAdapter mouseAdapter = new BrowserEventMouseAdapter(handler);
        browser.addMouseListener(mouseAdapter);
        browser.getComponent().addMouseMotionListener(mouseAdapter);
        browser.getComponent().addMouseWheelListener(mouseAdapter);
        browser.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                handler.onDispatchEvent(e);
            }

            @Override
            public void keyPressed(KeyEvent e) {
                handler.onDispatchEvent(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                handler.onDispatchEvent(e);
            }
        });
        browser.addComponentListener(new BrowserEventComponentListener(handler));
    }

    public static void setManualProxy(String proxyHost, int proxyPort, String userName, String password, boolean useAuth, boolean useProxy) {
        // With useProxy false, nothing changes, and a proxy that was set earlier stays in place.
        if (useProxy) {
            proxyConfig.setProxy(proxyHost, proxyPort, userName, password, useAuth);
        }
    }

    public static void updateMozillaUserAgent(String userAgent) {
        // A null agent is ignored and the current preference is kept.
        if (userAgent != null) {
            BrowserPreferences.setUserAgent(userAgent);
        }
    }

    public static boolean isEmpty(String searchString) {
        // Whitespace-only text counts as empty, so "  " returns true.
        return (searchString == null || searchString.trim().length() == 0);
    }


    /**
     * Checks the node itself and then each parent in turn, ignoring case, and returns null once
     * the parent chain runs out. For example, starting at a td and asking for "table" walks td, tr
     * and so on up to the table.
     */
    public static DOMNode findNode(final DOMNode node, final String nodeName) {
        if (node == null) {
            return null;
        } else if (node.getNodeName().equalsIgnoreCase(nodeName)) {
            return node;
        } else
            return JxBrowserUtils.findNode(node.getParent(), nodeName);
    }

    private static class BrowserCreator extends Thread {

        private JxBrowserCreationCallback callBack;

        BrowserCreator(JxBrowserCreationCallback callBack) {
            this.callBack = callBack;
        }

        BrowserCreator() {
        }

        @Override
        public void run() {
            // Catches Throwable, so errors as well as exceptions reach browserCreationFailed.
            // Without a callback, the failure is only printed.
            try {
                JxBrowser jxBrowser = create();
                if (callBack != null) {
                    callBack.browserCreated(jxBrowser);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                if (callBack != null) {
                    callBack.browserCreationFailed(e);
                }
            }
        }

        // Retries creation once after the first failure.
        private JxBrowser create() throws Throwable {
            // Any failure from the factory or from attaching the network delegate triggers a
            // recursive call. That retry happens at most once per process, because tryAgain is
            // cleared before it.
            if (initError == null) {
                try {
                    Browser browser = BrowserFactory.create(browserContext, proxyConfig.getProxyConfig());
                    browser.getContext().setNetworkDelegate(proxyConfig.getNetworkDelegate());
                    return new JxBrowser(browser);

                } catch (Throwable e) {
                    if (tryAgain) {
                        tryAgain = false;
                        return create();
                    } else {
                        throw e;
                    }
                }
            } else {
                // Reached only through the callback path, because createBrowser() checks initError
                // itself and returns null.
                throw initError;
            }
        }
    }

    private static class BrowserDisposer extends Thread {

        private Browser browser;
        private CountDownLatch countdownlatch;

        /**
         * Holds a browser and a latch. run disposes the browser and then counts the latch down, so
         * a thread waiting on the latch resumes only after disposal.
         */
        public BrowserDisposer(Browser browser, CountDownLatch countdownlatch) {
            this.browser = browser;
            this.countdownlatch = countdownlatch;
        }

        @Override
        public void run() {
            browser.dispose();
            browser = null;
            countdownlatch.countDown();
        }
    }

    /**
     * Forwards every mouse, motion and wheel callback unchanged to the handler.
     */
    private static class BrowserEventMouseAdapter extends MouseAdapter {
        private final AvtEventHandler handler;

        public BrowserEventMouseAdapter(AvtEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            handler.onDispatchEvent(e);
        }
    }

    /**
     * Forwards resize, move, show and hide events unchanged to the handler.
     */
    private static class BrowserEventComponentListener implements ComponentListener {
        private final AvtEventHandler handler;

        public BrowserEventComponentListener(AvtEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void componentResized(ComponentEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void componentShown(ComponentEvent e) {
            handler.onDispatchEvent(e);
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            handler.onDispatchEvent(e);
        }
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        // A standalone demo: it initializes under the system temp directory and shows the browser
        // in a 700×500 frame that exits the JVM when closed.
        initialize(new File(System.getProperty("java.io.tmpdir")), "JxBrowser");
        JxBrowser browser = createBrowser();

        JFrame frame = new JFrame();
        frame.add(browser.getComponent(), BorderLayout.CENTER);
        frame.setSize(700, 500);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        // The first program argument, if present, overrides the default start page.
        browser.navigate(args.length > 0 ? args[0] : "http://tut.by");
        // The proxy.host and proxy.port system properties override the built-in defaults, and the
        // proxy is used without authentication.
        JxBrowserUtils.setManualProxy(System.getProperty("proxy.host", "192.168.0.254"), Integer.getInteger("proxy.port", 3128), null, null, false, true);
        browser.waitReady();
    }

    /**
     * Lets callers fail fast, turning a recorded extraction failure into an unchecked exception.
     * Before initialize has run, it does nothing.
     */
    public static void checkInit() {
        if (initError != null) {
            throw new RuntimeException(initError);
        }
    }
}
