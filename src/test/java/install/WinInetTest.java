/*
 * Tests the HTTP connections that openConnection returns once the program's
 * URLStreamHandlerFactory is installed: a GET's status, headers and body, a missing file, proxy
 * routing, POST bodies, and request headers such as cookies. A one-time setup starts a loopback
 * proxy that records each URI it receives and sets the http proxy system properties. It then
 * installs the factory and serves a temporary folder through Home.serve, whose returned URL the
 * tests append file names to. Tests read the folder's request log from an offset taken before
 * their own requests, so each sees only its own lines.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.jalvovia.wininet.MSURLConnection;

/**
 * MSURLConnection through the WinInet stand-in, as the program's URLStreamHandlerFactory hands
 * it out, against the update server stand-in.
 */
public class WinInetTest {
    private static File site;
    private static String url;
    /**
     * URIs the proxy received, in order; the proxy test expects exactly one, so no other test may
     * request a host outside the bypass list.
     */
    private static List proxied = new ArrayList();

    /** The update server, and a proxy that every host but this machine's goes through. */
    @BeforeClass
    public static void serve() throws Exception {
        Home.use(Home.create());
        // The cookie test looks for this value in the logged request headers without ever setting
        // it on a connection.
        System.setProperty("SiteMinderToken", "SMSESSION=token2");
        // Port 0 lets the system choose a free port, which is read back from getAddress for
        // http.proxyPort.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            proxied.add(exchange.getRequestURI().toString());
            // A length of 8 matches the eight bytes of "proxied\n".
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("proxied\n".getBytes("UTF-8"));
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
        // Hosts matching localhost or 127.0.0.* go direct, so the served folder bypasses the proxy
        // while origin.invalid goes through it.
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.*");
        // A JVM accepts this factory only once and throws an Error on a second call, so it is set
        // in the once-per-class setup.
        URL.setURLStreamHandlerFactory(new net.jalvovia.URLStreamHandlerFactory());
        site = Files.createTempDirectory("site").toFile();
        Home.write(new File(site, "hello.txt"), "hello world\n");
        url = Home.serve(site, "visit=1");
    }

    /** The body, read as the program reads it, in chunks until the end. */
    private static String body(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at the end of the stream, so a short read just loops for the rest.
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1;)
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    private static String requests(int from) throws Exception {
        // Drops the first from characters of the log, leaving only what was written after the
        // caller took its offset.
        return Home.read(new File(site + ".log")).substring(from);
    }

    @Test
    public void aGetGivesStatusHeadersAndBody() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "hello.txt").openConnection();
        assertTrue(connection instanceof MSURLConnection);
        assertEquals(200, connection.getResponseCode());
        // 12 is "hello world\n": eleven characters plus the newline.
        assertEquals(12, connection.getContentLength());
        assertTrue(connection.getLastModified() > 0);
        assertEquals("hello world\n", body(connection.getInputStream()));

        // a missing file: its status, then the error of its body
        connection = (HttpURLConnection) new URL(url + "missing.txt").openConnection();
        assertEquals(404, connection.getResponseCode());
        // getResponseCode gives 404 without throwing, but getInputStream must throw
        // FileNotFoundException, as HttpURLConnection does for a 404.
        try {
            connection.getInputStream();
            fail("a missing file was read");
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aHostOutsideTheBypassListIsFetchedThroughTheProxy() throws Exception {
        // origin.invalid is outside http.nonProxyHosts, so the proxy answers "proxied" and
        // receives the full absolute URL, port and query included.
        assertEquals("proxied\n", body(new URL("http://origin.invalid:8080/a.txt?b=c").openStream()));
        assertEquals("hello world\n", body(new URL(url + "hello.txt").openStream()));
        // Only the first URL is listed, because the served folder's host bypassed the proxy.
        assertEquals(Arrays.asList(new String[] { "http://origin.invalid:8080/a.txt?b=c" }), proxied);
    }

    @Test
    public void postsSendTheirBodyWhole() throws Exception {
        // 8 characters repeated 5000 times plus "end" makes 40,003 bytes, many times the 4096-byte
        // buffer body reads with.
        String text = "a=1&b=2&".repeat(5000) + "end";
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "echo").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(text.getBytes("UTF-8"));
        assertTrue(text.equals(body(connection.getInputStream())));

        // The same body is given instead as a stream with an explicit length, through
        // MSURLConnection's own setters.
        MSURLConnection request = (MSURLConnection) new URL(url + "echo").openConnection();
        request.setRequestMethod("POST");
        request.setRequestBody(new ByteArrayInputStream(text.getBytes("UTF-8")));
        // text.length() equals the UTF-8 byte count only because every character is ASCII.
        request.setContentLength(text.length());
        assertTrue(text.equals(body(request.getInputStream())));

        // a POST with no body at all
        connection = (HttpURLConnection) new URL(url + "echo").openConnection();
        connection.setRequestMethod("POST");
        // A POST that never writes anything echoes an empty body.
        assertEquals("", body(connection.getInputStream()));
    }

    @Test
    public void cookiesAndTheSiteMinderTokenReachTheServer() throws Exception {
        // The log's length before this request is the offset requests starts from.
        int from = Home.read(new File(site + ".log")).length();
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "hello.txt").openConnection();
        connection.setRequestProperty("Cookie", "user=me");
        connection.setRequestProperty("X-Test", "yes");
        body(connection.getInputStream());

        String request = requests(from);
        // Because . stops at line breaks, the pattern requires exactly one logged line: the method
        // and path, then a header map whose Cookie values include user=me.
        assertTrue(request, request.matches("GET /hello.txt \\[.*Cookie=\\[[^\\]]*user=me.*\\].*\n"));
        // The logged header name is X-test because the server's header map keeps only the first
        // letter upper case.
        assertTrue(request.contains("SMSESSION=token2") && request.contains("X-test=[yes]"));

        // as many cookies as a connection holds
        from = Home.read(new File(site + ".log")).length();
        connection = (HttpURLConnection) new URL(url + "hello.txt").openConnection();
        // Nine calls set c1=1 through c9=9; only the last one is checked.
        for (int i = 1; i < 10; i++)
            connection.setRequestProperty("Cookie", "c" + i + "=" + i);
        body(connection.getInputStream());
        assertTrue(requests(from).contains("c9=9"));

        // none for a connection that ignores cookies
        from = Home.read(new File(site + ".log")).length();
        MSURLConnection ignoring = (MSURLConnection) new URL(url + "hello.txt").openConnection();
        // With cookies ignored, no Cookie entry may appear in the logged headers.
        ignoring.ignoreCookies(true);
        body(ignoring.getInputStream());
        assertFalse(requests(from).contains("Cookie="));

        try {
            ((MSURLConnection) connection).setCookie(url, "user", null);
            fail("a cookie without data was set");
        }
        catch (IOException expected) {
            // The exact text is compared, including the double space before the code.
            assertEquals("InternetSetCookie failed,  87", expected.getMessage());
        }
    }
}
