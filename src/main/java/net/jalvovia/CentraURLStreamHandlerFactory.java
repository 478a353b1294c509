/*
 * Gives http URLs a handler that opens this package's HttpURLConnection, and returns null for any
 * other protocol, which leaves that protocol to the JDK's built-in handlers. Each call builds a
 * new handler that holds a reference to this factory.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A factory class capable of creating an http URLStreamHandler.
 * (CentraURLStreamHandlerFactory)
 */
public class CentraURLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    /*
     * Create the HttpURLStreamHandler
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler mHandler;

        // The comparison is case-sensitive.
        if (protocol.equals("http"))
            mHandler = new HttpURLStreamHandler(this);
        else 
            return null;
        return mHandler;
    }

    static class HttpURLStreamHandler extends URLStreamHandler {
        HttpURLStreamHandler(CentraURLStreamHandlerFactory owner) {
            owner_ = owner;
        }

        final CentraURLStreamHandlerFactory owner_;

        public URLConnection openConnection(URL url)
            throws IOException {
            return new net.jalvovia.HttpURLConnection(url);
        }
    }
}
