/*
 * Supplies stream handlers for http and https only. If the WinInet adapter reports itself enabled,
 * the nested handler opens MSURLConnection objects; otherwise a fallback factory decides. Other
 * protocols get null, leaving Java's built-in handlers in charge.
 */
package net.jalvovia.wininet;

import java.io.IOException;

import net.jalvovia.CentraURLStreamHandlerFactory;

public
class MSURLStreamHandlerFactory
    implements java.net.URLStreamHandlerFactory
{
    public java.net.URLStreamHandler
	createURLStreamHandler( String protocol )
    {
	java.net.URLStreamHandler handler;
	
	if( protocol.equals("http") ||
	    protocol.equals("https") )
	{
            // Checked on every call, so the adapter's state at lookup time picks the handler.
            if( WinInetAdapter.getInstance().enabled() ) {
                handler = new MSURLStreamHandler( this );
            } else {
                handler = centra_stream_factory_.createURLStreamHandler( protocol );
            }
	}
	else
	    handler = null; // We don't hand over anything else
	
	return handler;
    }

    // private

    private CentraURLStreamHandlerFactory centra_stream_factory_ = new CentraURLStreamHandlerFactory();

    static
    class MSURLStreamHandler
	extends java.net.URLStreamHandler
    {
	MSURLStreamHandler( MSURLStreamHandlerFactory owner ) {
	    this.owner = owner;
	}
	
	public java.net.URLConnection 
	    openConnection( java.net.URL url )
	    throws IOException
	{
	    // A new connection per URL; nothing is sent until its data is asked for.
	    return new net.jalvovia.wininet.MSURLConnection( url );
	}
	
	final MSURLStreamHandlerFactory owner;
    }
    
    private boolean proxy_set_;
    private String proxy_name_;
    private int proxy_port_;
    private String proxy_exceptions_;
}
