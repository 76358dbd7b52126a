/*
 * Checks, against a real local HTTP server, how JxBrowserUtils.setManualProxy routes requests and
 * when it sends proxy credentials, and that the user agent set through JxBrowserUtils reaches the
 * server. The engine is initialized once for the class. Each check opens a fresh browser through
 * show, which waits for the load to end and returns the page source. Because every page prints its
 * status and what the server saw, the assertions read the outcome from the text, and test2 runs
 * with whatever proxy test1 left in place.
 */
package jxbrowser.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jxbrowser.util.JxBrowserUtils;

import static org.junit.Assert.*;

/**
 * One local server is both the proxy (it asks for user:secret when the request names a whole URL)
 * and the page server (/private asks for server credentials). Pages echo what the server saw.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JxBrowserChromiumProxyConfigTest {

    private static int port;

    @BeforeClass
    public static void startEngineAndServer() throws Exception {
        assertTrue(JxBrowserUtils.initialize(Files.createTempDirectory("app").toFile(), "TestApp"));
        // Port 0 lets the system pick a free port, which is read back into port once the server
        // has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String seen = exchange.getRequestURI() + " agent=" + exchange.getRequestHeaders().getFirst("User-Agent");
                // A request whose URI names a whole URL arrives the way a proxy receives it, so
                // only those requests are checked against the fixed Proxy-Authorization header,
                // and direct page requests pass through.
                if (exchange.getRequestURI().isAbsolute()
                        && !"Basic dXNlcjpzZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    status = 407;
                } else if (exchange.getRequestURI().getPath().equals("/private")) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"server\"");
                    status = 401;
                    // The echoed Authorization header lets the test see whether any credentials
                    // were offered to the page server.
                    seen += " authorization=" + exchange.getRequestHeaders().getFirst("Authorization");
                }
                byte[] page = ("<p>" + status + " " + seen + "</p>").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    private static String show(String url) throws InterruptedException {
        JxBrowser browser = JxBrowserUtils.createBrowser();
        browser.navigateBlocked(url);
        return browser.getContent();
    }

    @Test
    public void test1ProxyCredentialsOnlyWithAuthAndOnlyForProxy() throws Exception {
        // The test expects the fifth argument to decide whether the credentials are sent: false
        // gives 407 from the proxy, and true gives 200.
        JxBrowserUtils.setManualProxy("127.0.0.1", port, "user", "secret", false, true);
        assertTrue(show("http://site.invalid/page").startsWith("<p>407 http://site.invalid/page"));

        JxBrowserUtils.setManualProxy("127.0.0.1", port, "user", "secret", true, true);
        assertTrue(show("http://site.invalid/page").startsWith("<p>200 http://site.invalid/page"));
        // /private answers 401, and the echo must end with authorization=null, so the proxy
        // credentials must never be offered to the page server.
        String server = show("http://site.invalid/private");
        assertTrue(server.startsWith("<p>401 http://site.invalid/private") && server.endsWith("authorization=null</p>"));

        // Nothing listens on port 1, so the 200 can only come through the earlier proxy, sent with
        // its earlier credentials.
        JxBrowserUtils.setManualProxy("127.0.0.1", 1, null, null, true, false);
        assertTrue("useProxy false keeps the proxy and its credentials", show("http://site.invalid/page").startsWith("<p>200"));
    }

    @Test
    public void test2UserAgent() throws Exception {
        JxBrowserUtils.updateMozillaUserAgent("TestAgent/1.0");
        // The null call must leave the earlier agent in place, and the page echoes the User-Agent
        // header the server received.
        JxBrowserUtils.updateMozillaUserAgent(null);
        assertTrue(show("http://127.0.0.1:" + port + "/").contains("agent=TestAgent/1.0"));
    }
}
