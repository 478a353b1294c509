/*
 * Hands every protocol to an MSURLStreamHandlerFactory, or to CentraURLStreamHandlerFactory when
 * creating the former throws anything, such as a native library failing to load. Log reporting
 * starts before the choice is made.
 */
package net.jalvovia;

import java.net.URLStreamHandler;

import net.jalvovia.wininet.Log;
import net.jalvovia.wininet.MSURLStreamHandlerFactory;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    private java.net.URLStreamHandlerFactory imp_;

    public URLStreamHandlerFactory() {
	Log.getInstance().startReporting();
	if (imp_ == null) {
	    try {
		imp_ = new MSURLStreamHandlerFactory();
	    }
	    catch (Throwable error) {
		Log.println("Error loading WinInet DLL.");
		imp_ = new CentraURLStreamHandlerFactory();
	    }
	}
    }

    public URLStreamHandler createURLStreamHandler(String protocol_name) {
	return imp_.createURLStreamHandler(protocol_name);
    }
}
