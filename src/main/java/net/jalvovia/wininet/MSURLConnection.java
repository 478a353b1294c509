/*
 * Runs HTTP requests through the WinInetAdapter's handle calls. getInputStream does the work:
 * directly, or through getResponseCode and the header getters via ensureRequestSent. It opens a
 * request handle on a connect handle cached per host:port, then sends the body. The body is either
 * streamed by post() from getRequestBody or taken from the bytes buffered by getOutputStream. It
 * tries up to five times while InternetErrorDlg asks for a retry. headers_ holds request headers
 * until the response arrives, then is cleared and refilled with response headers. Cookies stay
 * apart in cookies_ and go out through setCookie whenever headers are applied.
 */
package net.jalvovia.wininet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import net.jalvovia.HttpCookieManager;
import net.jalvovia.HttpURLConnection;
import net.jalvovia.URLStreamHandlerFactory;

public final
class MSURLConnection
    extends HttpURLConnection
{
    /**
     * Only allowed before connecting, because openRequest reads the flag when choosing request
     * flags. setCookie resets it to false.
     */
    public void ignoreCookies( boolean ignore )
	throws IOException
    {
	if( connected )
	    throw new IOException( "Already connected." );
	ignore_cookies_ = ignore;
    }

    /**
     * A zero handle means none is open, so a second call does nothing. The handle is zeroed even
     * if closing fails, so openRequest opens a fresh one next time. The cached connect handle is
     * left alone.
     */
    void closeRequest() {
	if( hrequest_ == 0 )
	    return;

	synchronized( lock ) {
	    --open_requests_;
	}
	if( !WinInetAdapter.getInstance().InternetCloseHandle( hrequest_ ) )
	    Log.warning( "InternetCloseHandle failed: "+
			 WinInetAdapter.getInstance().getLastError(),
			 this );
	hrequest_ = 0;
    }

    /**
     * SiteMinderToken and Cookie values are kept apart from the headers and sent through
     * setCookie. Each must be "name=value". "a=b=c" stores name "a" with value "b=c". "a=" and
     * "=b" yield one token and are dropped silently. Names match case-insensitively and a repeat
     * overwrites. At most MAX_COOKIES names fit, and more are dropped.
     */
    public void setRequestProperty( String key, String value ) {
	if( key.equalsIgnoreCase( "SiteMinderToken" ) ||
	    key.equalsIgnoreCase( "COOKIE" ) )
	{
	    int j = 0;
	    String name, value_;

	    if( value.indexOf( "=" ) == -1 ) // A name/value pair is required.
		return;

	    StringTokenizer st = new StringTokenizer(value, "=");
	    int cSequences = st.countTokens();
	    if( cSequences < 2 ) // Must have both name and value
		return;

	    name = st.nextToken();

	    // The value starts after the first '=', while the name is the first non-empty token, so
	    // input beginning with '=' splits oddly: "=a=b" gives name "a" and value "a=b".
	    value_ = value.substring(value.indexOf("=")+1, value.length());

	    // Slots are filled from the front and never removed, so the first null name marks the end
	    // of the used part.
	    while( j < MAX_COOKIES && cookies_[j][0] != null )
		{
		if( cookies_[j][0].equalsIgnoreCase( name ) )
		    {
		    cookies_[j][1] = value_;
		    return;
		}
		++j;
	    }
	    if( j == MAX_COOKIES ) // no room for another name
		return;
	    cookies_[j][0] = name;
	    cookies_[j][1] = value_;

	    return;
	}

	// Other keys go into headers_, the same table that later holds response headers. A
	// case-insensitive match replaces the value in place, and a new key is appended at the first
	// empty slot.
	int i = 0;
	while( headers_[i][0]!=null ) {
	    if( headers_[i][0].equalsIgnoreCase( key ) ) {
		headers_[i][1] = value;
		return;
	    }
	    ++i;
	}
	headers_[i][0] = key;
	headers_[i][1] = value;
    }
    
    /**
     * Reads headers_, so once the response has arrived this returns response headers rather than
     * what was set.
     */
    public String getRequestProperty( String key ) {
	return findHeader( key );
    }
    
    /**
     * Sends on the first call and caches the stream; later calls return it without sending again
     * until disconnect clears it. connected is set before sending, so ignoreCookies refuses
     * changes from then on.
     */
    public synchronized InputStream getInputStream()
	throws IOException
    {
	if( in_!=null )
	    return in_;

	openRequest();
	connected = true;
	
	WinInetAdapter adapter = WinInetAdapter.getInstance();
	int error = 0;

	try {
	    // Issue the request
    
	    String method = this.getRequestMethod();
	    // openRequest turns GET into POST when output is requested, so this test matches the
	    // method actually opened.
	    boolean posting = getDoOutput() || method.equals( "POST" );
    
	    int status;
	    // error starts as the retry code so the body runs at least once; further passes run only
	    // while the error dialog asks to retry, at most five in all.
	    int attempts = 5;
	    int [] statusa = new int[1];
	    error = WinInetAdapter.ERROR_INTERNET_FORCE_RETRY;
	    InputStream in = getRequestBody();
	    while( --attempts>=0 &&
		   error == WinInetAdapter.ERROR_INTERNET_FORCE_RETRY ) {

		if( posting && in != null ) {
		    if( out_!=null && out_.size()>0 ) {
			Log.warning( "Request "+method+" "+url_+" called getOutputStream "+
			    "and setRequestBody. "+
			    "The request body will take precedence.", this );
		    }
		    // The supplied body stream wins over bytes written to getOutputStream and is rewound
		    // before each pass, so a retry resends it from the start.
		    in.reset();
		    this.post();
		} else {
		    setRequestHeaders();
		
		    // With no streamed body, the buffered output bytes go in the send call itself; a GET
		    // with no output passes null and 0.
		    if( !adapter.HttpSendRequest( hrequest_,
                                                  null,
                                                  0,
                                                  posting&&out_!=null?out_.toByteArray():null,
                                                  posting&&out_!=null?out_.size():0 ) ) {
			throw new IOException( "HttpSendRequest failed, "+
					       adapter.getLastError() );
		    }
		    if( isAdapterWinHttp( adapter ) ) {// WinHTTP
		        if (!adapter.HttpEndRequest(hrequest_)) {
		            // This plain Exception falls into the Throwable handler below, which gives the
		            // caller an IOException.
		            throw new Exception("HttpEndRequest failed, error = "+adapter.getLastError());
		    	}
			}
		}

                if( !adapter.HttpQueryStatus( hrequest_, statusa ) )
                    throw new IOException("HttpQueryStatus failed, "+
                                          adapter.getLastError() );

                // Kept in status_ so getResponseCode can report it later.
                status_ = statusa[0];
                status = status_;

		// Only 200 ends the loop at once; any other status is handed to InternetErrorDlg.
		if( status==HTTP_OK )
		    break;

	    
		// Its result picks the next step: the retry code resends, 0 keeps the status just read,
		// and any other code throws.
		error = adapter.InternetErrorDlg( hrequest_,
				   WinInetAdapter.ERROR_INTERNET_INCORRECT_PASSWORD,
				   WinInetAdapter.FLAGS_ERROR_UI_FILTER_FOR_ERRORS |
				   WinInetAdapter.FLAGS_ERROR_UI_FLAGS_CHANGE_OPTIONS |
				   WinInetAdapter.FLAGS_ERROR_UI_FLAGS_GENERATE_DATA,
				   null );

		if( error != WinInetAdapter.ERROR_INTERNET_FORCE_RETRY ) {
		    if( error!=0 )
			throw new IOException( "InternetErrorDlg failed, "+
					       +error );
		    // With no retry and no error the loop ends, so a status such as 302 is read normally,
		    // while 404 throws FileNotFoundException, which getResponseCode swallows.
		    if( status>=400 )
			throw new FileNotFoundException( 
	                          "Request for "+url_+" returned status "+status );
		} else {

		    // On a retry, the proxy user name and password are read from the handle and published
		    // before the next send.
		    StringBuffer username = new StringBuffer(1000);
		    StringBuffer password  = new StringBuffer(1000);
		    int [] username_l = new int[1];
		    int [] password_l = new int[1];
		    username_l[0] = 1009;
		    password_l[0] = 1009;
		    if( adapter.InternetQueryOption( hrequest_,
						     WinInetAdapter.INTERNET_OPTION_PROXY_USERNAME,
						     username,
				                     username_l ) &&
			!adapter.InternetQueryOption( hrequest_,
						       WinInetAdapter.INTERNET_OPTION_PROXY_PASSWORD,
						       password,
						       password_l ) )
			throw new IOException( "InternetQueryOption for proxy password failed, "+
					       adapter.getLastError() );

		    // Tell Java
		    String auth = Base64.getEncoder().encodeToString( (username.toString()+":"+password.toString()).getBytes() );

		    // System properties are process-wide, so the encoded "user:password" credential
		    // becomes visible to every connection.
		    Properties properties = System.getProperties();
		    properties.put( "http.proxyCredential", auth );
		    System.setProperties( properties );
		}
	    }
	} catch( IOException ioe ) {
	    closeRequest();
	    throw ioe;
	} catch( Throwable t ) {
	    Log.warning( "Unexpected error getInputStream "+getURL(), this );
	    Log.printStackTrace( t );
	    closeRequest();
	    throw new IOException( "getInputStream failed, "+t, t ); // Give up
	}
	
	// Grab the headers.
	
	clearHeaders();
	// Request headers are wiped first because the response headers are copied into the same table.
	// That is also why the .avi fallback, though set through setRequestProperty, reads back as a
	// response header.
	if( !adapter.HttpQueryRawHeaders( hrequest_, headers_ ) ) {
	    closeRequest();
	    throw new IOException( "HttpQueryRawHeaders failed, "+
				   adapter.getLastError() );
	}
	
	// Supply a content type for .avi files that come without one
	
	if( findHeader( "Content-type" )==null &&
	    url_.getFile().endsWith( ".avi" ) )
	    setRequestProperty( "Content-type", "video/x-msvideo" );
	
	// A missing Content-length gives -1.
	content_length_ = Integer.valueOf( findHeader( "Content-length", "-1" ) );
	
	// The stream is built over the request handle, which stays open after this returns.
	in_ = new WinInetInputStream( this, hrequest_ );
	
	return in_;
    }

    /**
     * Forces the request to be sent before the status is read. A status of 400 or more is
     * returned, not thrown.
     */
    public int getResponseCode() 
        throws IOException
    {
	// Other IOExceptions still propagate. If the stream was already fetched, nothing is resent.
	try {
	    ensureRequestSent();
	} catch( FileNotFoundException error_status ) {
	}
        return getStatus();
    }

    public boolean usingProxy() {
	return false;
    }

    /**
     * Clears the cached stream so the next getInputStream goes through the send path again. A
     * close failure is only logged.
     */
    public synchronized void disconnect() {
	connected = false;
	try {
	    if( in_!=null )
		in_.close();
	} catch( IOException exc ) {
	    Log.printStackTrace( exc );
	}
	in_ = null;
    }
    
    // Private
    
    // POST data only
    //
    private void post() 
	throws IOException
    {
	byte [] buffer = new byte[CHUNK_SIZE];
	int bytes_read;

	// Comes from headers_, so the caller must set Content-length as a request property. Its value
	// is the length promised to the send call, and a missing one throws before anything is sent.
	String cl = getRequestProperty( "Content-length" );
	int content_length = -1;
	if( cl==null ) {
	    throw new IOException( "No Content-length set." );
	} else {
	    content_length = Integer.valueOf( cl );
	}

	WinInetAdapter adapter = WinInetAdapter.getInstance();

	// First send a single dummy byte with a content length of 1;
	// the real length is sent afterwards.
	//
	boolean work_around = true;
	if( work_around ) {
	    String s = "Content-length:1";
	    if( !adapter.HttpAddRequestHeaders( hrequest_, s, s.length(),
						  WinInetAdapter.HTTP_ADDREQ_FLAG_REPLACE | WinInetAdapter.HTTP_ADDREQ_FLAG_ADD ) )
		throw new IOException( "HttpAddRequestHeaders failed, "+
				       adapter.getLastError() );
	    
            // The extended send is used when the adapter offers it; otherwise plain
            // HttpSendRequest gets the length with no data.
            if( adapter.supportsHttpSendRequestEx() ) {
                if( !adapter.HttpSendRequestEx( hrequest_,
						1,
						0 ) ) {
                    throw new IOException( "HttpSendRequestEx failed, "+
                                           adapter.getLastError() );
		}
            } else {
                if( !adapter.HttpSendRequest( hrequest_,
					      null,
					      0,
					      null,
					      1 ) )
                    throw new IOException( "HttpSendRequestEx failed, "+
                                           adapter.getLastError() );
            }

	    byte ba[] = new byte[1];
	    if( !adapter.InternetWriteFile( hrequest_,
					    ba,
					    1 ) )
		throw new IOException( "InternetWriteFile failed, "+
				       adapter.getLastError() );

	    // Its result is ignored; only the real send below is checked.
	    adapter.HttpEndRequest( hrequest_ );
	}
	
	// The caller's Content-length sits in headers_, so applying headers here replaces the dummy
	// length of 1 with the real one.
	setRequestHeaders();
	
        if( adapter.supportsHttpSendRequestEx() ) {
            if( !adapter.HttpSendRequestEx( hrequest_,
					    content_length,
					    0 ) ) {
                throw new IOException( "HttpSendRequestEx failed, "+
                                       adapter.getLastError() );
	    }
        } else {
            if( !adapter.HttpSendRequest( hrequest_,
                                          null,
                                          0,
                                          null,
                                          content_length ) )
                throw new IOException( "HttpSendRequest failed, "+
                                       adapter.getLastError() );
        }

	// The body is read in 32 KB chunks, and each chunk is written as it arrives. For example,
	// 70000 bytes go as 32768, 32768 and 4464. Zero-byte reads are skipped and -1 ends the loop.
	BufferedInputStream in = new BufferedInputStream( getRequestBody() );
	do {

	    bytes_read = in.read( buffer, 0, buffer.length );

	    if( bytes_read > 0 &&
		!adapter.InternetWriteFile( hrequest_,
					    buffer,
					    bytes_read ) ) {
		throw new IOException( "InternetWriteFile failed, "+
				       adapter.getLastError() );
	    }

	} while( bytes_read!=-1 );

	if( !adapter.HttpEndRequest( hrequest_ ) ) {
	    // A retry result returns normally; getInputStream then reads the status and may resend.
	    if( adapter.getLastError()==WinInetAdapter.ERROR_INTERNET_FORCE_RETRY ) {
		Log.warning( "HttpEndRequest failed, reposting "+content_length+" bytes.", this );
		return;
	    }
	    throw new IOException( "HttpEndRequest failed, "+
				   adapter.getLastError() );
	}
    }

    // Open the connection, if it is not already open
    //
    private synchronized void openRequest()
	throws IOException 
    {
	// Does nothing while a request is open, so a request is opened again only after it was
	// closed.
	if( hrequest_ == 0 ) {
	    String host = url_.getHost();
	    if( host == null ) {
		throw new IOException( "openRequest: Host name is null !" );
	    }

	    String scheme = url_.getProtocol();
	    int port = url_.getPort();
	    // Default ports follow the scheme: 443 for https, 80 otherwise.
	    if( port==-1 ) {
		if( scheme.equals("https") )
		    port = 443;
		else
		    port = 80;
	    } 
	    int handle;

	    // Connect handles are shared across all instances through a static table keyed like
	    // "example.com:443". Entries are only added here, so a cached handle is reused for later
	    // requests to that host and port. A zero handle from a fresh connect counts as failure.
	    Integer hcached = (Integer)connection_cache_.get( host+":"+port );

	    WinInetAdapter adapter = WinInetAdapter.getInstance();
	    
	    if( hcached!=null ) {
		handle = hcached.intValue();
		hconnect_ = handle;
	    } else {
		handle = adapter.InternetConnect( host,
						  port,
						  null,
						  null,
						  WinInetAdapter.INTERNET_SERVICE_HTTP,
						  0,
						  new int[1] );

		if( handle==0 ) {
		    throw new IOException( "connect failed, "+
					   adapter.getLastError() );
		}
		hconnect_ = handle;
		connection_cache_.put( host+":"+port, new Integer( handle ) );
	    }
	
	    String request_method = getRequestMethod();

	    // Output with the default GET method is sent as POST.
	    if( getDoOutput() && request_method.equals( "GET" ) )
		request_method = "POST";

	    boolean posting = getDoOutput() || request_method.equals( "POST" );
	    int hrequest_flags = 0;

	    // The flag sets differ by library. WinInet gets keep-alive, cache bypass for posts or when
	    // caching is off, cookie suppression and the secure flag. WinHTTP gets only refresh and
	    // secure.
	    if( !isAdapterWinHttp( adapter ) ) {
				
				hrequest_flags = WinInetAdapter.INTERNET_FLAG_KEEP_CONNECTION;
	            
				if( posting || !useCaches )
					hrequest_flags |= WinInetAdapter.INTERNET_FLAG_RELOAD | WinInetAdapter.INTERNET_FLAG_NO_CACHE_WRITE;

				if( ignore_cookies_ )
					hrequest_flags |= WinInetAdapter.INTERNET_FLAG_NO_COOKIES;
				
				if( scheme.equals("https") )
					hrequest_flags |= WinInetAdapter.INTERNET_FLAG_SECURE;

	    } else {// WinHTTP
				
				if( posting || !useCaches )
					hrequest_flags |= WinInetAdapter.WINHTTP_FLAG_REFRESH;

				if( scheme.equals("https") )
					hrequest_flags |= WinInetAdapter.WINHTTP_FLAG_SECURE;

	    }
	    
	    hrequest_ = adapter.HttpOpenRequest( hconnect_,
						 request_method,
						 url_.getFile(),
						 null,
						 null,
						 null,
						 hrequest_flags,
						 null );

	    if( hrequest_==0 ) {
		throw new IOException( "HttpOpenRequest failed, "+
				       adapter.getLastError() );
	    }

	    // Records the call stack of the opening, which toString prints.
	    open_request_trace_ = new Exception();

	    synchronized( lock ) {
		++open_requests_;
	    }
	}
    }

    public static
	void main( String [] argv )
    {
	try {
            
	    try {
                
		Log.getInstance().startReporting();
		
                System.loadLibrary( "CtraInet" );
            } catch( Throwable t ) {
                System.out.println( "Got exception "+t );
            }
            Log.println( "Here we go!" );
            
	    URL.setURLStreamHandlerFactory( new URLStreamHandlerFactory() );
	    // save the cookie jar on exit
	    Runtime.getRuntime().addShutdownHook( new Thread() {
		    public void run() {
			HttpCookieManager.getInstance().saveCookies();
		    }
		} );
	    int i=0;
	    int nthreads = Integer.valueOf( argv[i++] ).intValue();
	    int count = Integer.valueOf( argv[i++] ).intValue();
	    boolean useCaches = Boolean.valueOf( argv[i++] ).booleanValue();
	    
	    while( i<argv.length ) {
		
		String method = argv[i++] ;
		URL url = new URL( argv[i++] );
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
		c.setUseCaches( useCaches );
		c.setRequestMethod( method );
		
		showResponse( c );
	    }

	} catch( Throwable t ) {
	    t.printStackTrace();
	}
    }
    
    /**
     * A send failure is hidden and reported as a missing header (null).
     */
    public String getHeaderField( String name ) {
	try {
	    ensureRequestSent();
	} catch( IOException exc ) {
	    return null;
	}
	return findHeader( name );
    }

    /**
     * Indexes headers_ directly; an empty slot, a negative index or one past the table gives null.
     */
    public String getHeaderField( int i ) {
	try {
	    ensureRequestSent();
	} catch( IOException exc ) {
	    Log.printStackTrace( exc );
	    return null;
	}
	try {
	    return headers_[i][1];
	} catch( ArrayIndexOutOfBoundsException exc ) {
	    return null;
	}
    }
    
    String getHeaderField( String name, String dflt ) {
	String value = getHeaderField( name );
	if( value==null )
	    value = dflt;
	return value;
    }

    /**
     * Returns the last status read by getInputStream, or 0 if none has been read.
     */
    private int getStatus()
	throws IOException
    {
	return status_;
    }

    public String getContentType() {
	return getHeaderField( "Content-type" );
    }

    /**
     * The adapter counts as WinHTTP when its library file name ends in winhttp5.dll, ignoring
     * case. A null name counts as WinInet.
     */
    private boolean isAdapterWinHttp(WinInetAdapter adap) {
        if (adap.getWinInetFilename() != null ){
			if (adap.getWinInetFilename().toLowerCase().endsWith("winhttp5.dll")){
		    	return true; 
			}
        }
        
			return false;
    }
    
    
    /**
     * Sends if needed. A missing header or a failed send gives -1.
     */
    public int getContentLength() {
        return Integer.valueOf( getHeaderField("Content-length", "-1" ) );
    }

    // private

    private static final int CHUNK_SIZE = 32*1024;

    private void setRequestHeaders()
	throws IOException
    {
	WinInetAdapter adapter = WinInetAdapter.getInstance();

	int i = 0;
	while( headers_[i][0] != null ) {
	    String name = headers_[i][0];
	    String value= headers_[i][1];
	    if( value!=null ) {
		if( !adapter.HttpAddRequestHeaders( hrequest_,
						    name+":"+value,
						    name.length()+value.length()+1,
						    WinInetAdapter.HTTP_ADDREQ_FLAG_REPLACE | WinInetAdapter.HTTP_ADDREQ_FLAG_ADD ) ) {
		    throw new IOException( "HttpAddRequestHeaders failed, "+
					   adapter.getLastError() );
		}
	    }
	    ++i;
	}

	int j = 0;
	while( j < MAX_COOKIES && cookies_[j][0] != null ) {
	    String name = cookies_[j][0];
	    String value= cookies_[j][1];
	    if (value!=null) {
		setCookie( url_.toString(), name, value );
	    }
	    ++j;
        }
    }

    /**
     * The first case-insensitive match wins; a match whose value is null also falls back to dflt.
     */
    String findHeader( String key, String dflt ) {
	String value = null;
	for( int i=0; headers_[i][0] != null; ++i ) {
	    if( headers_[i][0].equalsIgnoreCase( key ) ) {
		value = headers_[i][1];
		break;
	    }
	}
	if( value==null )
	    value = dflt;
	return value;
    }
    
    String findHeader( String key ) {
	return findHeader( key, null );
    }

    /**
     * The trace captured in openRequest helps find where a request was opened. headers_ prints as
     * an array reference, not its contents.
     */
    public String toString() {
	ByteArrayOutputStream bos = null;
	if( open_request_trace_ != null ) {
	    bos = new ByteArrayOutputStream();
	    open_request_trace_.printStackTrace( new PrintStream( bos ) );
	}
	return "[url_="+url_+
	    ", headers_="+headers_+
	    ((bos!=null)?(", open_request_trace_="+bos):", <no trace>")+
	    "]";
    }
    
    /**
     * The URL is kept in url_, which getURL returns. Caching starts on, and a token in the system
     * property of the same name is stored as a cookie.
     */
    MSURLConnection( URL url )
	throws IOException
    {
	super( null );
	
	url_ = url;
	useCaches = true;

	String token = System.getProperty( "SiteMinderToken" );
	if( token!=null )
	    setRequestProperty( "SiteMinderToken", token );
    }
    
    /**
     * Once getInputStream has succeeded, later calls return the cached stream without sending
     * again.
     */
    private void ensureRequestSent() 
	throws IOException
    {
	getInputStream();
    }

    /**
     * Bytes written here stay in memory until getInputStream sends them in one call.
     */
    public synchronized OutputStream getOutputStream() {
	if( out_ == null ) {
	    out_ = new ByteArrayOutputStream();
	}
	return out_;
    }

    /**
     * Lists headers by index until a null key, then copies the body to standard error in 32 KB
     * reads.
     */
    private static
	void showResponse( java.net.HttpURLConnection c )
	throws IOException
    {
	c.getOutputStream();
	int n=0;

	String name = c.getHeaderFieldKey( n );
	Log.println( "first header: "+name );
	while( name != null ) {
	    String value = c.getHeaderField( n );
	    Log.println( name+": "+value );
	    name = c.getHeaderFieldKey( ++n );
	}
	
	String content_type = c.getContentType();
	int content_length = c.getContentLength();
	InputStream in = c.getInputStream();
	Log.println( "c="+c+", in="+in );
	byte [] buffer = new byte[CHUNK_SIZE];
	for( int bytes_read; (bytes_read = in.read(buffer)) != -1; ) {
	    Log.println( "bytes_read="+bytes_read );
	    System.err.write( buffer, 0, bytes_read );
	}
	in.close();
	System.err.flush();
    }
    
    /**
     * Clears ignore_cookies_, so a request opened after this does not get the no-cookies flag.
     */
    public void setCookie(String urlstr, String cookiename, String cookievalue)
        throws IOException
    {
	ignore_cookies_ = false;
	WinInetAdapter adapter = WinInetAdapter.getInstance();
        if( ! adapter.InternetSetCookie( urlstr, cookiename, cookievalue ) ) {
            throw new IOException( "InternetSetCookie failed,  "+
                                   adapter.getLastError() );
        }
    }
    
    public URL getURL() {
	return url_;
    }
    
    /**
     * Only drops the stream reference; no handle is closed here.
     */
    public void finalize() {
	in_ = null;
    }
    
    /**
     * Stops at the first empty slot, which covers every used slot because they are filled without
     * gaps.
     */
    private void clearHeaders() {
        for( int i=0; headers_[i][0]!=null; ++i ) {
            headers_[i][0] = null;
            headers_[i][1] = null;
        }
    }

    /**
     * A null key marks the end of the headers, which showResponse relies on.
     */
    public String getHeaderFieldKey( int i ) {
	try {
	    ensureRequestSent();
	} catch( IOException exc ) {
	    Log.printStackTrace( exc );
	    return null;
	}
	try {
	    return headers_[i][0];
	} catch( ArrayIndexOutOfBoundsException exc ) {
	    return null;
	}
    }
    
    /**
     * Only sets the flag; nothing is sent until getInputStream.
     */
    public synchronized void connect() {
	connected = true;
    }
    
    private URL url_;
    /**
     * Open request handle, 0 when none; set by openRequest and zeroed by closeRequest.
     */
    private int hrequest_;
    private int hconnect_;
    
    private int content_length_ = -1;
    private int status_ = 0;
    private InputStream in_;
    private static final int MAX_HEADERS = 128;
    /**
     * 128 name/value slots filled from the front; request headers before sending, response headers
     * after.
     */
    private String headers_[][] = new String[MAX_HEADERS][2];
    
    private ByteArrayOutputStream out_;
    
    private Exception open_request_trace_;

    private boolean ignore_cookies_ = false;

    private static Hashtable connection_cache_ = new Hashtable();
    
    /**
     * Fetches one URL count times, copying each body to standard error byte by byte and logging
     * each fetch's time in milliseconds.
     */
    static class Fetcher extends Thread {
	Fetcher( int count, URL url ) {
	    count_ = count;
	    url_ = url;
	}
	
	public void run() {
	    try {
		for( int i=0; i<count_; ++i ) {

		    Date t1 = new Date();
		    java.net.HttpURLConnection c = (java.net.HttpURLConnection) url_.openConnection();
		    String type = c.getContentType();
		    int length  = c.getContentLength();
		    Log.println( "Content-type: "+type );
		    Log.println( "Content-length: "+length );
		    BufferedInputStream in = new BufferedInputStream( c.getInputStream() );
				
		    System.out.println( "c="+c );
				
		    for( int bytes_read; (bytes_read = in.read()) != -1; ) {
			System.err.write( (byte) bytes_read );
		    }
		    in.close();
		    System.err.flush();
		    Date t2 = new Date();
		    Log.println( "Got "+url_+", "+(t2.getTime()-t1.getTime())+"ms" );
		}
	   } catch( Throwable t ) {
	       t.printStackTrace();
	    }
	}
	
	private int count_;
	private URL url_;
    }

    private boolean useSiteMinder = false;
    private String siteMinderToken;
	/**
	 * Guards open_requests_, the number of request handles opened and not yet closed across all
	 * instances.
	 */
	private static Object lock = new Object();
	private static int open_requests_;

    private static final int MAX_COOKIES = 10;
    /**
     * Up to ten cookie name/value pairs, filled from the front and sent through setCookie, not as
     * headers.
     */
    private String cookies_[][] = new String[MAX_COOKIES][2];
}
