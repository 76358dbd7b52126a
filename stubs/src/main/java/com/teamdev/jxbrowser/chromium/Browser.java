// Stand-in for the engine library (see README): fetches pages with java.net, shows them in its Swing view, runs scripts with Rhino.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.dom.DOMDocument;
import com.teamdev.jxbrowser.chromium.dom.DOMNode;
import com.teamdev.jxbrowser.chromium.dom.DOMNodeAtPoint;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.StatusEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class Browser {

    private final BrowserContext context;
    private final ProxyConfig proxyConfig;
    private final BrowserView view = new BrowserView();
    private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<LoadListener>();
    private final List<TitleListener> titleListeners = new CopyOnWriteArrayList<TitleListener>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private final Map<String, BrowserFunction> functions = new ConcurrentHashMap<String, BrowserFunction>();
    private final List<NavigationEntry> history = new ArrayList<NavigationEntry>();
    private final CookieStorage cookieStorage = new CookieStorage();
    private final CacheStorage cacheStorage = new CacheStorage();
    private volatile DefaultLoadHandler loadHandler;
    private volatile PopupHandler popupHandler;
    private volatile ContextMenuHandler contextMenuHandler;
    private volatile boolean loading;
    private volatile boolean disposed;
    // Each load or shown page counts up, so a load that was stopped or overtaken drops its result.
    private int loadCount;
    private String loadingURL;
    private int index = -1;
    private Scriptable scope;

    Browser(BrowserContext context, ProxyConfig proxyConfig) {
        this.context = context;
        this.proxyConfig = proxyConfig;
        view.pane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                String link = e.getURL() != null ? e.getURL().toString() : e.getDescription();
                if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                    fireStatus(link);
                } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                    fireStatus("");
                } else if (isBlankTarget(e.getSourceElement().getAttributes())) {
                    openPopup(link);
                } else {
                    loadURL(link);
                }
            }
        });
    }

    private static boolean isBlankTarget(AttributeSet attributes) {
        AttributeSet anchor = (AttributeSet) attributes.getAttribute(HTML.Tag.A);
        return anchor != null && "_blank".equals(anchor.getAttribute(HTML.Attribute.TARGET));
    }

    private void openPopup(String link) {
        PopupHandler handler = popupHandler;
        PopupContainer container = handler == null ? null : handler.handlePopup(new PopupParams(link));
        if (container != null) {
            Browser popup = new Browser(context, proxyConfig);
            container.insertBrowser(popup, new Rectangle(view.pane.getSize()));
            popup.loadURL(link);
        }
    }

    public BrowserContext getContext() {
        return context;
    }

    public BrowserView getView() {
        return view;
    }

    public void loadURL(String address) {
        DefaultLoadHandler handler = loadHandler;
        if (!disposed && (handler == null || !handler.onLoad(new LoadParams(address)))) {
            load(address, true);
        }
    }

    public void loadHTML(String page) {
        loadHTML(new LoadHTMLParams(page, "UTF-8", null));
    }

    public void loadHTML(LoadHTMLParams params) {
        if (!disposed) {
            show(params.html, params.baseURL != null ? params.baseURL : "about:blank", true);
        }
    }

    private void load(final String address, final boolean newEntry) {
        final int count;
        synchronized (this) {
            count = ++loadCount;
            loadingURL = address;
            loading = true;
        }
        Thread loader = new Thread("load " + address) {
            @Override
            public void run() {
                try {
                    String page = fetch(address);
                    if (isCurrent(count)) {
                        show(page, address, newEntry);
                    }
                } catch (IOException e) {
                    if (isCurrent(count)) {
                        loading = false;
                        fireFail(errorCode(e), address);
                    }
                }
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    private synchronized boolean isCurrent(int count) {
        return count == loadCount && !disposed;
    }

    // Chromium's net error codes.
    private static int errorCode(IOException e) {
        return e instanceof UnknownHostException ? -105 : e instanceof ConnectException ? -102
                : e instanceof SocketTimeoutException ? -118 : e instanceof FileNotFoundException ? -6 : -2;
    }

    private String fetch(String address) throws IOException {
        URL target = new URL(address);
        URLConnection connection = open(target, null, null);
        if (!(connection instanceof HttpURLConnection)) {
            return read(connection.getInputStream());
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        int status = http.getResponseCode();
        if (status == 401 || status == 407) {
            AuthRequiredParams params = new AuthRequiredParams(status == 407);
            if (!context.getNetworkDelegate().onAuthRequired(params)) {
                String credentials = Base64.getEncoder().encodeToString((params.username + ":" + params.password).getBytes("UTF-8"));
                http = (HttpURLConnection) open(target, status == 407 ? "Proxy-Authorization" : "Authorization", "Basic " + credentials);
                status = http.getResponseCode();
            }
        }
        InputStream body = status >= 400 ? http.getErrorStream() : http.getInputStream();
        return body == null ? "" : read(body);
    }

    private URLConnection open(URL target, String header, String value) throws IOException {
        URLConnection connection = proxyConfig == null || "file".equals(target.getProtocol()) ? target.openConnection()
                : target.openConnection(proxyConfig.getProxy(target.getProtocol()));
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (BrowserPreferences.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", BrowserPreferences.getUserAgent());
        }
        if (header != null) {
            connection.setRequestProperty(header, value);
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Bodies are always decoded as UTF-8 here, whatever charset the response declares,
            // unlike the engine, which honours the declared charset.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Shows page in the view and ends any load in progress, then fires the finish and title events.
     */
    private void show(String page, String pageURL, boolean newEntry) {
        HTMLEditorKit kit = (HTMLEditorKit) view.pane.getEditorKit();
        final HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            document.setBase(new URL(pageURL));
        } catch (MalformedURLException ignore) {
            // about:blank has no base for relative links.
        }
        try {
            kit.read(new StringReader(page), document, 0);
        } catch (IOException | BadLocationException e) {
            throw new IllegalStateException(e);
        }
        onEventThread(new Runnable() {
            @Override
            public void run() {
                view.pane.setDocument(document);
            }
        });
        synchronized (this) {
            loadCount++;
            loading = false;
            scope = null;
            if (newEntry) {
                history.subList(index + 1, history.size()).clear();
                history.add(new NavigationEntry(pageURL, page));
                index = history.size() - 1;
            } else {
                history.set(index, new NavigationEntry(pageURL, page));
            }
        }
        for (LoadListener listener : loadListeners) {
            listener.onFinishLoadingFrame(new FinishLoadingEvent());
        }
        Object title = document.getProperty(Document.TitleProperty);
        for (TitleListener listener : titleListeners) {
            listener.onTitleChange(new TitleEvent(title != null ? title.toString() : pageURL));
        }
    }

    private static void onEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void fireFail(int errorCode, String address) {
        for (LoadListener listener : loadListeners) {
            listener.onFailLoadingFrame(new FailLoadingEvent(errorCode, address));
        }
    }

    private void fireStatus(String text) {
        for (StatusListener listener : statusListeners) {
            listener.onStatusChange(new StatusEvent(text));
        }
    }

    public synchronized String getURL() {
        return index < 0 ? "about:blank" : history.get(index).getURL();
    }

    public synchronized String getHTML() {
        // This stub returns the source text exactly as it was loaded, unlike the engine, which
        // serializes the page's current DOM and so adds markup such as a head the source never
        // had.
        return index < 0 ? "" : history.get(index).html;
    }

    public boolean isLoading() {
        return loading;
    }

    public synchronized boolean canGoBack() {
        return index > 0;
    }

    public synchronized boolean canGoForward() {
        return index < history.size() - 1;
    }

    public synchronized NavigationEntry getCurrentNavigationEntry() {
        return index < 0 ? null : history.get(index);
    }

    public void goBack() {
        goTo(-1);
    }

    public void goForward() {
        goTo(1);
    }

    private void goTo(int step) {
        NavigationEntry entry;
        synchronized (this) {
            if (index + step < 0 || index + step >= history.size()) {
                return;
            }
            index += step;
            entry = history.get(index);
        }
        show(entry.html, entry.getURL(), false);
    }

    public void reload() {
        NavigationEntry entry = getCurrentNavigationEntry();
        if (entry != null && entry.getURL().startsWith("about:")) {
            show(entry.html, entry.getURL(), false);
        } else if (entry != null) {
            load(entry.getURL(), false);
        }
    }

    public void stop() {
        String stopped;
        synchronized (this) {
            if (!loading) {
                return;
            }
            loadCount++;
            loading = false;
            stopped = loadingURL;
        }
        fireFail(-3, stopped);
    }

    public synchronized void dispose() {
        disposed = true;
        loadCount++;
        loading = false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setLoadHandler(DefaultLoadHandler loadHandler) {
        this.loadHandler = loadHandler;
    }

    public void setPopupHandler(PopupHandler popupHandler) {
        this.popupHandler = popupHandler;
    }

    /**
     * The handler is only stored and is never called in this stub, unlike the engine, which asks
     * it when a context menu is requested.
     */
    public void setContextMenuHandler(ContextMenuHandler contextMenuHandler) {
        this.contextMenuHandler = contextMenuHandler;
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
    }

    public void removeLoadListener(LoadListener listener) {
        loadListeners.remove(listener);
    }

    public void addTitleListener(TitleListener listener) {
        titleListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public CookieStorage getCookieStorage() {
        return cookieStorage;
    }

    public CacheStorage getCacheStorage() {
        return cacheStorage;
    }

    public void registerFunction(String name, BrowserFunction function) {
        functions.put(name, function);
    }

    /**
     * Runs script in the page's scope; the registered functions are its globals. An error gives undefined.
     */
    public JSValue executeJavaScriptAndReturnValue(String script) {
        Context cx = Context.enter();
        try {
            Scriptable global;
            synchronized (this) {
                if (scope == null) {
                    scope = cx.initStandardObjects();
                }
                global = scope;
            }
            for (Map.Entry<String, BrowserFunction> entry : functions.entrySet()) {
                ScriptableObject.putProperty(global, entry.getKey(), toScript(entry.getValue()));
            }
            // Scripts run here in a bare Rhino scope with no window or document, unlike the
            // engine, which runs them in the page's frame against its DOM.
            return new JSValue(cx.evaluateString(global, script, "script", 1, null));
        } catch (RhinoException e) {
            return new JSValue(Undefined.instance);
        } finally {
            Context.exit();
        }
    }

    private static BaseFunction toScript(final BrowserFunction function) {
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                JSValue[] values = new JSValue[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = new JSValue(args[i]);
                }
                JSValue result = function.invoke(values);
                return result == null ? Undefined.instance : result.value;
            }
        };
    }

    public void executeCommand(EditorCommand command, String value) {
        // Only SELECT_ALL does anything in this stub, and value is ignored, unlike the engine,
        // which also carries out its other editor commands.
        if (command == EditorCommand.SELECT_ALL) {
            view.pane.selectAll();
        }
    }

    /**
     * Selects the next (or previous) match after (or before) the selection, wrapping round; no
     * match clears the selection.
     */
    public void findText(SearchParams params) {
        JEditorPane pane = view.pane;
        String text;
        try {
            text = pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        String sought = params.matchCase ? params.text : params.text.toLowerCase();
        text = params.matchCase ? text : text.toLowerCase();
        int at = params.forward ? text.indexOf(sought, pane.getSelectionEnd()) : text.lastIndexOf(sought, pane.getSelectionStart() - 1);
        if (at < 0) {
            at = params.forward ? text.indexOf(sought) : text.lastIndexOf(sought);
        }
        int start = at < 0 ? pane.getSelectionStart() : at;
        pane.select(start, at < 0 ? start : at + sought.length());
    }

    public DOMDocument getDocument() {
        return new DOMDocument(view.pane.getDocument().getDefaultRootElement());
    }

    public DOMNodeAtPoint getNodeAtPoint(int x, int y) {
        int offset = view.pane.viewToModel(new Point(x, y));
        return new DOMNodeAtPoint(new DOMNode(((HTMLDocument) view.pane.getDocument()).getCharacterElement(offset)));
    }
}
