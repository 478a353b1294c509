/*
 * Checks net.jalvovia.HttpURLConnection and HttpCookieManager against a single server process that
 * every test in the class shares, started once with the cookie "session=1". The handler factory is
 * installed in the same one-time setup, since the JVM accepts it only once. Requests are judged by
 * what comes back and by the lines the server writes to <site>.log, which grows across tests; a
 * last test runs the connection class's own main in a separate JVM.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.jalvovia.HttpCookieManager;

/**
 * net.jalvovia.HttpURLConnection, as the program's URLStreamHandlerFactory hands it out with
 * WinInet off, against the update server stand-in.
 */
public class HttpConnectionTest {

    /**
     * Folder the server serves files from; tests write files into it before fetching them.
     */
    private static File site;
    /**
     * Base URL of the server, ending in "/", so paths are appended directly.
     */
    private static String url;

    @BeforeClass
    public static void serve() throws Exception {
        // Sets symposium.home and the registry property in this JVM before any connection is made.
        Home.use(Home.create());
        System.setProperty("ctrainet.enabled", "false");
        // URL.setURLStreamHandlerFactory throws an Error on a second call in one JVM, so this runs
        // once for the class.
        URL.setURLStreamHandlerFactory(new net.jalvovia.URLStreamHandlerFactory());
        site = Files.createTempDirectory("site").toFile();
        url = Home.serve(site, "session=1");
    }

    @Test
    public void aBodyGivenToSetRequestBodyIsPostedWhole() throws Exception {
        net.jalvovia.HttpURLConnection connection = (net.jalvovia.HttpURLConnection) new URL(url + "echo").openConnection();
        assertEquals(net.jalvovia.HttpURLConnection.class, connection.getClass());
        // "name=value&" is 11 bytes, so the body is 11000 bytes, more than a single small buffer.
        byte[] body = "name=value&".repeat(1000).getBytes("UTF-8");
        connection.setRequestMethod("POST");
        connection.setRequestBody(new ByteArrayInputStream(body));
        connection.setContentLength(body.length);
        InputStream in = connection.getInputStream();

        assertEquals(200, connection.getResponseCode());
        assertTrue(new String(body, "UTF-8").equals(new String(in.readAllBytes(), "UTF-8")));
        // The server logs each request as its method, path and a bracketed part.
        assertTrue(Home.read(new File(site + ".log")).contains("POST /echo [") );

        // a body that can't be rewound is posted from where it stands
        File file = new File(site, "body.txt");
        Home.write(file, "from a file");
        connection = (net.jalvovia.HttpURLConnection) new URL(url + "echo").openConnection();
        // A ten-second read timeout makes the test fail instead of hanging if the body never
        // arrives.
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestBody(new FileInputStream(file));
        connection.setContentLength((int) file.length());
        assertEquals("from a file", new String(connection.getInputStream().readAllBytes(), "UTF-8"));

        // and one without a length is posted too
        connection = (net.jalvovia.HttpURLConnection) new URL(url + "echo").openConnection();
        // No setContentLength here; the request must still complete with 200.
        connection.setRequestMethod("POST");
        connection.setRequestBody(new ByteArrayInputStream(body));
        connection.getInputStream().close();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void theCookieJarKeepsReplacesAndExpiresCookiesByTheirRules() throws Exception {
        String home = System.getProperty("symposium.home");
        // The jar is built while the home points at a new folder without properties, then the real
        // home is put back at once so the other tests still use it.
        System.setProperty("symposium.home", Files.createTempDirectory("no properties").toString());
        HttpCookieManager jar = new HttpCookieManager();
        System.setProperty("symposium.home", home);
        URL host = new URL("http://localhost/app/page");

        // a host's own cookie, though its name has no dots
        jar.addCookie("a=1", host);
        // Only the one cookie, in name=value form.
        assertEquals("a=1", jar.getCookies(host));
        // a new value replaces the old, wherever it stands among those of its path
        jar.addCookie("b=1", host);
        jar.addCookie("a=2", host);
        // After the replacement a keeps its place ahead of b.
        assertEquals("a=2; b=1", jar.getCookies(host));
        // a secure cookie lasts until it expires; a two-digit year of 70 is 1970
        jar.addCookie("s=1; expires=Thu, 31-Dec-2099 23:59:59 GMT; secure", host);
        jar.addCookie("a=0; expires=Thu, 01-Jan-70 00:00:00 GMT", host);
        // s outlives the request because its expiry lies in 2099; the new a, expired in 1970,
        // removes the old a=2.
        assertEquals("b=1; s=1", jar.getCookies(host));

        // a home without its properties folder keeps no cookies, and says nothing
        jar.saveCookies();
    }

    @Test
    public void aPostThroughGetOutputStreamCarriesTheKeptCookie() throws Exception {
        Home.write(new File(site, "kept.txt"), "kept");
        // Fetching this file lets the server set session=1, which the program's cookie handling
        // keeps for the next request.
        new URL(url + "kept.txt").openStream().close();

        URLConnection connection = new URL(url + "form").openConnection();
        // With doOutput set, writing to getOutputStream turns the request into a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("a=1&b=2".getBytes("UTF-8"));
        out.close();

        assertEquals("a=1&b=2", new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        // (?s) lets .* span lines; the match needs a line starting "POST /form [" that also
        // carries Cookie=[session=1].
        assertTrue(Home.read(new File(site + ".log")).matches("(?s).*\nPOST /form \\[[^\n]*Cookie=\\[session=1\\].*"));
    }

    @Test
    public void theCommandLineCheckFetchesTheUrl() throws Exception {
        // A new home just for its lib/installer.jar.
        File home = Home.create();
        Home.write(new File(site, "hello.txt"), "hello");
        // The exports let code on the class path reach these JDK-internal sun.net.www packages.
        Process check = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-exports", "java.base/sun.net.www=ALL-UNNAMED", "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
            "--add-exports", "java.base/sun.net.www.http=ALL-UNNAMED", "-Dsymposium.home=" + home, "-Dctrainet.enabled=false",
            "-cp", new File(home, "lib/installer.jar").getPath(), "net.jalvovia.HttpURLConnection", url + "hello.txt")
            .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child can't block on a full pipe.
        String output = new String(check.getInputStream().readAllBytes(), "UTF-8");

        assertEquals(0, check.waitFor());
        // The output is the failure message, so a failed run shows what the check printed.
        assertTrue(output, output.endsWith("obj=\n"));
        // The check sent a HEAD request for the file.
        assertTrue(Home.read(new File(site + ".log")).contains("HEAD /hello.txt ["));
    }
}
