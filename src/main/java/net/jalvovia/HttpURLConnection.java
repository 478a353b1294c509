/*
 * Extends the JDK's internal HTTP connection with a shared cookie jar and an optional request body
 * stream. connect adds the jar's cookies for the URL as a Cookie request property. It then either
 * lets the JDK connect or, when a body is set, puts an HttpClientBridge in place with the
 * handler's proxy settings; the bridge writes the header and then copies the body. getInputStream
 * stores each Set-Cookie response header in the jar, and loading the class also tries to install
 * SimpleContentFactory for the whole JVM.
 */
package net.jalvovia;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.MessageHeader;
import sun.net.www.http.PosterOutputStream;

/**
 * HTTP URL Connection class and its twin HttpClientBridge, which writes
 * a request body after the request header.
 */ 
public class HttpURLConnection
extends sun.net.www.protocol.http.HttpURLConnection
{
    private boolean get_input_stream_called_ = false;
    private boolean cookie_property_set = false;
    /**
     * Guards cookie_property_set so the Cookie property is added at most once, even if connect
     * runs on several threads.
     */
    private Object lock_object = new Object();

    /* Once-only-install a SimpleContentFactory when this class is loaded. */
     static {
        try {
            // A content handler factory can be set once per JVM; a later call throws an Error,
            // which is caught and printed here.
            URLConnection.setContentHandlerFactory(new SimpleContentFactory());
        }
        catch ( Throwable anyError ) {
            anyError.printStackTrace();
        }
    }

    /**
     * When set, connect uses an HttpClientBridge that sends this stream after the header.
     * writeRequests calls reset first, so a stream supporting mark and reset, such as a
     * ByteArrayInputStream, is sent from its mark.
     */
    InputStream request_body_ = null;
    public void setRequestBody(InputStream body) { this.request_body_ = body; }
    protected InputStream getRequestBody() { return this.request_body_; }

    /**
     * Reads the response and hands every "Set-Cookie" header to the
     * cookie manager.
     */
    public synchronized InputStream getInputStream() throws IOException
    {
            // A call made while the headers below are being scanned goes straight to the
            // superclass. The flag is cleared on normal return, so each later call scans again.
            if (this.get_input_stream_called_ == true )
                return super.getInputStream();

            this.get_input_stream_called_ = true;
            HttpCookieManager cookie_mgr = HttpCookieManager.getInstance();

            // Connects first: the JDK refuses the Cookie request property once it is connecting.
            connect();
            InputStream inStream = super.getInputStream();
            // Header index 0 is the status line, whose null key is skipped; the loop ends at the
            // first index with no value.
            for( int i = 0;; i++ ) {
                String headerValue = getHeaderField(i);
                if(headerValue==null)
                        break;
                String cookieKey = getHeaderFieldKey(i);
                if(cookieKey==null)
                        continue;
                if(cookieKey.equalsIgnoreCase("Set-Cookie")) {
                    // The request URL supplies the cookie's default domain and path.
                    cookie_mgr.addCookie(headerValue, this.url );
                }
            }
            get_input_stream_called_ = false;
            return inStream;
    }

    /**
     * Connects first, as getInputStream does: the JDK refuses the Cookie request property once
     * it is connecting.
     */
    public synchronized OutputStream getOutputStream() throws IOException
    {
            connect();
            return super.getOutputStream();
    }

    public HttpURLConnection( URL url )
    throws IOException
    {
        // Each connection gets its own Handler, from which connect reads the proxy settings.
        super(url, new Handler());
    }


    static class Handler extends sun.net.www.protocol.http.Handler
    {
        /**
         * These expose the handler's proxy host and port fields to connect.
         */
        String getProxy() { return this.proxy; }
        int getProxyPort() { return this.proxyPort; }
    }

    static class HttpClientBridge
    extends sun.net.www.http.HttpClient
    {
        final HttpURLConnection owner_;

        HttpClientBridge( HttpURLConnection owner, URL url, String proxy, int port )
        throws IOException
        {
            super( url, proxy, port );
            this.owner_ = owner;
        }

        public void writeRequests( MessageHeader request_header, PosterOutputStream poster, boolean streaming )
        throws IOException
        {
            System.out.println("writeRequests!, header=" + request_header );
            // The JDK keeps a Content-length request property out of the header, so the length
            // given to setContentLength is put there.
            if ( this.owner_.content_length_ != null )
                request_header.set("Content-length", this.owner_.content_length_);
            // Writes the HTTP request body right after the HTTP request header.
            String content_length_str = request_header.findValue("Content-length");
            // Without a length, -1 turns off the byte-count check below.
            if ( content_length_str == null )
                content_length_str = "-1";
            int content_length = Integer.valueOf(content_length_str).intValue();
        
            super.writeRequests( request_header, poster, streaming );

            PrintStream out = (PrintStream)getOutputStream();
            try {
                if ( this.owner_.request_body_ != null ) {
                    try {
                        this.owner_.request_body_.reset();
                    }
                    catch ( IOException not_rewound ) {
                        // A body that can't be rewound is sent from where it stands.
                    }
                    InputStream in =  new BufferedInputStream(this.owner_.request_body_);
                    int c;
                    int total_bytes = 0;
                    // Copies the body byte by byte into the stream the header went to, counting
                    // bytes for the check below.
                    while ( (c = in.read()) != -1 ) {
                        byte b = (byte)c;
                        out.write( b );
                        total_bytes++;
                    }
                    out.flush();
                    // A mismatch is reported only after the body is sent: a declared length of 10
                    // with a 12-byte body throws the unchecked "Content length 10, wrote 12."
                    if ( content_length != -1 && total_bytes != content_length )
                        throw new RuntimeException("Content length " + content_length + ", wrote " + total_bytes + ".");
                }
            }
            catch ( IOException error ) {
                error.printStackTrace();
                throw error;
            }
            System.out.println("HttpClientBridge.writeRequests: all done.");
        }
    }

    /**
     * test harness
     */
    public static void main( String [] args ) {
        try {
            // A URL stream handler factory can be installed once per JVM; args[0] is the URL to
            // fetch.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
            URL url = new URL(args[0]);
            getURL(url);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void getURL( URL url )
        throws Exception
    {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("HEAD");
            // getContent goes through the content handler factory installed in the static block.
            Object obj = connection.getContent();
            System.out.println("obj=" + obj);
    }

    public void setContentType(String type)
    {
            setRequestProperty("Content-type", type);
    }

    /**
     * Decimal text of the last length given to setContentLength. It is null when none was given,
     * in which case the bridge uses whatever Content-length the header already holds.
     */
    String content_length_ = null;
    public void setContentLength(int len)
    {
            this.content_length_ = len + "";
            setRequestProperty("Content-length", len + "");
    }

    public void connect() throws IOException
    {
            if (this.connected == true)
                return;

            synchronized ( this.lock_object ) {
                // Cookies are looked up once per connection object, from the shared manager, for
                // this URL.
                if (this.cookie_property_set == false ) {
                    this.cookie_property_set = true;
                    HttpCookieManager cookie_mgr = HttpCookieManager.getInstance();
                    String cookie_string = cookie_mgr.getCookies(this.url);
                    // getCookies returns an empty string when nothing matches, and then no Cookie
                    // header is sent.
                    if ( cookie_string != null && !cookie_string.equals("") )
                        setRequestProperty( "Cookie", cookie_string );
                }
            }
            // Without a body the JDK connects as usual. With one, the bridge takes the place of
            // the JDK's client and the connection is marked connected here.
            if ( this.request_body_ == null ) {
                super.connect();
                return;
            }
            // The casts hold because the constructor always passes a Handler.
            String proxy   = ((Handler)this.handler).getProxy();
            int    portnum = ((Handler)this.handler).getProxyPort();
            this.http = new HttpClientBridge(this, this.url, proxy, portnum);
            this.connected = true;
    }
}
