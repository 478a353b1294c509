/*
 * Stand-in for the update server, a host that can't be had here. It serves a folder over HTTP on
 * this machine only, and answers <any path>/GetProperties.jhtml?filename=<path> with the
 * package.properties inside the archive at <path> of that folder. A POST is answered with its own
 * body. Every request is printed on stdout with its headers. Given a cookie ("name=value"), every
 * answer sets it.
 *
 *     java stubs/UpdateServer.java <folder> <port> [<cookie>]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateServer {
    private static File root;
    private static String cookie;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]).getCanonicalFile();
        cookie = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", UpdateServer::answer);
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + args[1] + "/");
    }

    /** The file of the folder that a path names, or null when it lies outside the folder. */
    private static File file(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        return file.getPath().startsWith(root.getPath() + File.separator) && file.isFile() ? file : null;
    }

    private static byte[] packageProperties(String query) throws IOException {
        String filename = query == null || !query.startsWith("filename=") ? "" : URLDecoder.decode(query.substring(9), "UTF-8");
        File archive = file(filename);
        if (archive == null)
            return null;
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("package.properties");
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            System.out.println(method + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().entrySet());
            byte[] body;
            if (method.equals("POST")) {
                body = exchange.getRequestBody().readAllBytes();
            } else if (path.endsWith("/GetProperties.jhtml")) {
                body = packageProperties(exchange.getRequestURI().getRawQuery());
            } else {
                File file = file(path);
                body = file == null ? null : Files.readAllBytes(file.toPath());
                if (file != null) {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
                }
            }
            int status = body == null ? 404 : 200;
            if (body == null)
                body = "Not found".getBytes("UTF-8");
            if (cookie != null)
                exchange.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            boolean head = method.equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head)
                exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
