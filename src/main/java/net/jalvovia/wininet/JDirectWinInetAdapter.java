/*
 * Routes WinInet calls to native methods in the CtraInet library through JDirect, and decides at
 * construction whether that library may be used at all. The constructor reads the WinInet version,
 * weighs it against any user preference, sets up proxy handling (manual proxy, auto-config URL or
 * direct), opens the session handle hinternet_ and only then sets enabled_. Connection, request,
 * write and cookie methods pass their handles and arguments straight to native code. Reads are
 * copied through one shared 32 KB buffer under the object lock. Raw headers are fetched in two
 * calls, the first only to learn the size. InternetReadFile is the only synchronized method, so
 * threads working on different requests can each block inside WinInet at once.
 */
package net.jalvovia.wininet;

import com.ms.dll.DllLib;

import java.util.StringTokenizer;

/**
   <p>
   Implementation of adapter class that calls CtraInet DLL using(probably
   expensive) JDirect calls.. 
   </P>
*/
final class JDirectWinInetAdapter extends WinInetAdapter {

	
    /**
     * Always true here, so callers may use the HttpSendRequestEx path and stream the request body
     * afterwards.
     */
    boolean supportsHttpSendRequestEx() {
	    return true;
    }
    // This is not synchronized so that other threads can
    // make calls to wininet (for other streams)
    // while the thread waiting for a reply to any given socket
    // remains blocked.
    boolean HttpSendRequest(int hrequest, String headers, int optional, byte[] data, int length) {
	    return _HttpSendRequest(hrequest, headers, optional, data, length);
    }

    /**
       <p>
       Do a wininet internetSetCookie().
       See win32 internetSetCookie msdn documentation for details.
       </p>
     */
    boolean InternetSetCookie(String url, String name, String data) {
        return _InternetSetCookie(url, name, data);
    }

    /**
     * Registry root and Internet Settings key that the cleanup methods and the registry fallbacks
     * write under, for the current user only.
     */
    private static final String HKEY_CURRENT_USER = "HKCU";
    private static final String INTERNET_SETTINGS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";


    /* 
    * Remove any manually configured proxy settings
    */
    private void cleanupManualProxySettings() {
	try {
	    // Only ProxyEnable is set to 0, which turns the manual proxy off and leaves ProxyServer
	    // and ProxyOverride as they were.
	    install.SystemTools.writeRegistryDWORD(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "ProxyEnable", 0);
	}
	catch (Throwable e) {
	    // Any Throwable, including a missing install.SystemTools class, is only logged, so proxy
	    // setup goes on.
	    Log.println("JDirectwinInetAdapter.cleanupManualProxySettings(): Error calling SystemTools.writeRegistryDWORD: " + e);
	}
    }

    /**
     * Returns the filename of the WinInet library currently in use
     */
    String getWinInetFilename() {
	    return wininet_filename_;
    }

    boolean InternetCloseHandle (int hinternet) {
        return _InternetCloseHandle (hinternet);
    }

    /* 
    * Remove any Auto proxy configuration settings....
    */
    private void cleanupAutoProxySettings() {
	try {
	    // Deleting the AutoConfigURL value stops WinInet from using a proxy auto-config script.
	    install.SystemTools.deleteRegistryValue(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "AutoConfigURL");
	}
	catch (Throwable e) {
	    Log.println("JDirectwinInetAdapter.cleanupAutoProxySettings(): Error calling SystemTools.deleteRegistryValue: " + e);
	}
    }

    boolean HttpEndRequest(int hrequest) {
	    // No buffers, flags or context are passed; this ends a request started with
	    // HttpSendRequestEx once its body has gone out through InternetWriteFile.
	    return _HttpEndRequest(hrequest, null, 0, 0);
    }

    boolean HttpAddRequestHeaders(int hrequest, String headers, int length, int modifiers) {
	    return _HttpAddRequestHeaders(hrequest, headers, length, modifiers);
    }

    boolean InternetWriteFile(int hhtp, byte[] data, int length) {
    	int bytes_written[] = {-1};
	    // The native call stores the written count in bytes_written, but only the success flag
	    // reaches the caller.
	    boolean result = _InternetWriteFile(hhtp, data, length, bytes_written);
        return result;
    }

    int InternetErrorDlg(int request_handle, int error, int flags, byte[] more_error) {
	    // The desktop window is passed as the parent of any dialog WinInet shows.
	    return _InternetErrorDlg(GetDesktopWindow(),
				 request_handle,
				 error,
				 flags,
				 more_error);
    }

    int InternetConnect(String host, int port, String login, String pass, int service, int flags, int[] context) {
	    // Connects on hinternet_, so this works only after the constructor's InternetOpen returned
	    // a non-zero handle.
	    return _InternetConnect(hinternet_, host, port, login, pass, service, flags, context);
    }

    boolean InternetQueryOption(int hrequest, int option, StringBuffer buff, int[] length) {
	    // Uses the StringBuffer overload; the constructor's version check uses the
	    // InternetVersionInfo overload.
	    return _InternetQueryOption(hrequest, 
				   option,
				   buff, 
				   length);
    }

    /**
       <p>
       Start a request whose body of the given total size is written later.
       </p>
     */
    boolean HttpSendRequestEx(int request_handle, int optional, int flags) {

	    boolean result;

	    // Don't make this synchronized!! Otherwise 2 threads cannot be in here (or any
        // other wininet calls) concurrently.
        //

        // Create and initialize buffers
        //
        InternetBuffers inet_buffers = new InternetBuffers();
        InternetBuffers inet_buffers_out = null;
        // dwBufferTotal announces the whole body length; dwStructSize keeps its default of 40, ten
        // 4-byte fields.
        inet_buffers.dwBufferTotal   = optional;

        // The output buffers are null and the context is 0, so only success or failure comes back.
        result = _HttpSendRequestEx(request_handle,
			       inet_buffers,
			       inet_buffers_out,
			       flags, 
			       0);
        return result;
    }


    // native method implementations
    // 
    private static native int _InternetConnect(int hinternet, 
                                   String host,
                                   int port,
                                   String login,
                                   String pass,
                                   int service,
                                   int flags,
                                   int[] context);

    private static native int _InternetErrorDlg(int desktop_window,
                                    int request_handle,
                                    int error,
                                    int flags,
                                    byte[] more_error);

    private static native boolean _InternetQueryOption(int hrequest,
                                       int option,
                                       StringBuffer buffer, 
                                       int[] length);
                                       
    private static native boolean _InternetQueryOption(int hrequest,
                                       int option,
                                       InternetVersionInfo version_info, 
                                       int[] length);

    private static native boolean _HttpSendRequestEx (int request_handle, 
				       InternetBuffers inet_buffers_in, 
				       InternetBuffers inet_buffers_out, 
				       int flags, 
				       int context);


    /**
     * The overload is picked by the structure type, a per-connection option list here and a proxy
     * info block below; both are called with handle 0 to change the global setting.
     */
    private static native boolean InternetSetOption(int hInternet, 
				       int dwOption, 
				       InternetPerConnOptionList lpBuffer, 
				       int dwBufferLength);

    private static native boolean InternetSetOption(int hInternet, 
				       int dwOption, 
				       InternetProxyInfo lpBuffer, 
				       int dwBufferLength);

    int InternetOpen(String agent, int access_type, String proxy, String bypass, int flags) {
	    return _InternetOpen(agent, 
					access_type,
					proxy,
					bypass,
					flags);
    }

    private static native int _InternetOpen(String app_name, 
					int access_type, 
					String proxy, 
					String proxy_bypass, 
					int flags);

    private static native boolean _InternetCloseHandle (int handle);

    /**
     * Becomes true only at the very end of a successful constructor; every early return and a
     * missing native library leave it false.
     */
    private boolean enabled_;
    private int wininet_major_version_;
    private int wininet_minor_version_;
    private String wininet_filename_;
    /**
     * WinInet session handle from InternetOpen, used by InternetConnect and closed in finalize; 0
     * means the open failed or never ran.
     */
    private int hinternet_;
    /**
     * Set by initializeProxySettings from configureAutoProxy and used only to choose what the
     * constructor logs.
     */
    private boolean auto_proxy_configured_;
    /**
     * Scratch buffer shared by every read on this adapter, which is why InternetReadFile is
     * synchronized.
     */
    private byte[] read_buffer_ = new byte[READ_BUFFER_SIZE];

    private static final int READ_BUFFER_SIZE      = 32 * 1024;
    private static final int HTTP_QUERY_STATUS_CODE = 19;
    private static final int HTTP_QUERY_CONTENT_LENGTH = 5;
    /**
     * ORed into a query code so HttpQueryInfo returns the header as a number in an int array
     * instead of as text.
     */
    private static final int HTTP_QUERY_FLAG_NUMBER = 0x20000000;
    private static final int HTTP_QUERY_RAW_HEADERS_CRLF = 22;
    /**
     * The error WinInet reports when the given buffer is too small; HttpQueryRawHeaders expects it
     * from its sizing call.
     */
    private static final int ERROR_INSUFFICIENT_BUFFER = 122;
    private static final int INTERNET_OPTION_VERSION = 40;
    private static final int INTERNET_OPTION_PROXY = 38;
    private static final int INTERNET_OPTION_PER_CONNECTION_OPTION = 75;
    private static final int INTERNET_PER_CONN_AUTOCONFIG_URL = 0x00000004;
    private static final int INTERNET_PER_CONN_FLAGS = 0x00000001;
    private static final int PROXY_TYPE_AUTO_PROXY_URL = 0x00000004;
    private static final boolean debug_ = false;
    
    /**
     * Fills buffer[offset..offset+length) by reading chunks of at most 32 KB into read_buffer_ and
     * copying each one across, adding every chunk's size into r_bytes_read[0].
     */
    synchronized boolean InternetReadFile (int hinternet, 
                            byte[] buffer, 
                            int offset, 
                            int length,
                            int [] r_bytes_read) 
    {
        // Bounds are checked before any native call, so a bad range fails without consuming
        // response data.
        if (offset + length > buffer.length) {
            throw new ArrayIndexOutOfBoundsException 
                ("off = " + offset + ", len = " + length + 
                ", buf.length = " + buffer.length);
        }
        if (r_bytes_read.length < 1) {
            throw new ArrayIndexOutOfBoundsException ("r_bytes_read size < 1");
        }

        boolean result = true;
        int read = 0;
        int[] chunk_bytes_read = new int[1];

            
        // The running total starts at 0, so the caller sees how much arrived even if a later chunk
        // fails.
        r_bytes_read [0] = 0;
        
        while (length > 0) {
        
            // Each chunk is capped at the scratch buffer size; for length 70000 the chunks are
            // 32768, 32768 and 4464 bytes, unless a read returns fewer.
            read = length;
            if (read > read_buffer_.length) {
                read = read_buffer_.length;
            }
            
            chunk_bytes_read[0] = 0;
            // The chunk size is passed as the third argument; the native code fills read_buffer_
            // from its start and reports the count in chunk_bytes_read.
            result = _InternetReadFile (hinternet, read_buffer_, read, chunk_bytes_read);
        
            // On failure the loop ends and false is returned; data copied from earlier chunks
            // stays in buffer and is counted in r_bytes_read.
            if (result == false) {
                break;
            }
        
            System.arraycopy (read_buffer_, 0, buffer, offset, chunk_bytes_read[0]);
        
            r_bytes_read[0] += chunk_bytes_read[0];
            offset += chunk_bytes_read[0];
            length -= chunk_bytes_read[0];
            
            // A successful zero-byte read means the response has no more data, so a short total is
            // returned with true.
            if (chunk_bytes_read[0] == 0) {
                break;
            }
        }

        return result;
    }

    private static native boolean _InternetReadFile(int handle, byte[] buff, int start, int[] bytes_read);

    boolean HttpQueryStatus(int hrequest, int[] status) {
	    // The status code comes back as an int in status[0]; the size {4} is one 4-byte value and
	    // the last array is a header index that is not read.
	    return _HttpQueryInfo(hrequest,
			     HTTP_QUERY_STATUS_CODE | HTTP_QUERY_FLAG_NUMBER,
			     status, 
			     new int[] {4},
			     new int[1]);
    }

    int HttpOpenRequest(int hconnect,
			String verb,
			String object,
			String version,
			String referrer,
			String accept_types,
			int flags,
			int[] context)
    {
	    return _HttpOpenRequest(hconnect,
			       verb,
			       object,
			       version,
			       referrer,
			       accept_types,
			       flags,
			       context);
    }

    //////////////////  PRIVATE /////////////////////
    private static native int _HttpOpenRequest(int hconnect, 
				   String verb, 
				   String object, 
				   String version,
				   String referrer, 
				   String accept_types, 
				   int flags,
				   int[] context);

    private static native boolean _HttpSendRequest(int hrequest, String headers, int optional, 
				    byte[] data, int length);

    private static native boolean _InternetSetCookie(String url, String name, String data);
    
    private static native boolean _HttpAddRequestHeaders(int hrequest, 
					 String headers, 
					 int length,
					 int modifiers);

    private static native boolean _HttpEndRequest(int hrequest, InternetBuffers buffers, int optional, int reserved);

    private static native boolean _InternetWriteFile(int hrequest, 
				      byte[] buffer, 
				      int size, 
				      int[] length);
    /**
     * Splits the raw response headers into name/value pairs in headers_out, skipping the status
     * line; headers_out needs a row for every header line, or the array store throws.
     */
    boolean HttpQueryRawHeaders (int request_handle, String[][] headers_out) {
    	int[] r_string_length = new int[1];
    	int[] r_request_header_index =new  int[1];
    	
	    // Sizing call with no buffer: WinInet is expected to fail and put the needed length in
	    // r_string_length.
	    _HttpQueryInfo(request_handle, 
			HTTP_QUERY_RAW_HEADERS_CRLF,
			(StringBuffer)null,
			r_string_length,
			r_request_header_index);
	
	    // Any other outcome, including an unexpected success, is treated as having no headers.
	    if (getLastError() != ERROR_INSUFFICIENT_BUFFER) {
	        return false;
	    }
	
	    // The buffer is created with the reported length as its capacity for the second, real
	    // query.
	    StringBuffer raw_headers = new StringBuffer (r_string_length[0]);
	
	    boolean result = _HttpQueryInfo(request_handle, 
				       HTTP_QUERY_RAW_HEADERS_CRLF,
				       raw_headers,
				       r_string_length,
				       r_request_header_index);
	
	    if (result == false) {
	        return result;
	    }
	
	    String temp = raw_headers.toString();
	
    	// StringTokenizer treats CR and LF each as a delimiter, so the CRLF pairs and the blank
    	// line at the end produce no empty tokens.
    	StringTokenizer lines = new StringTokenizer (temp, "\r\n");
	    
	    int index = 0;
	    
	    // skip the status line
	    if (lines.hasMoreTokens()) {
	        lines.nextToken();
	    }
	    
	    while (lines.hasMoreTokens()) {
	    
	        String line = lines.nextToken();
		    
    		int separator= line.indexOf(':');
    		if (separator <= 0 || separator >= line.length()-1) {
    		    continue;
    		}
    		
    		String name = line.substring(0, separator).trim();
    		String value = line.substring(separator+1).trim();
    		
    		headers_out[index][0] = name;
    		headers_out[index][1] = value;
    		index++;
	    }
	    
	    
	
	    // True even when no header line matched; the caller cannot learn the count from the return
	    // value.
	    return true;
    
    }

    /**
     * Never throws for a missing native library: UnsatisfiedLinkError is caught and the adapter
     * stays disabled.
     */
    protected JDirectWinInetAdapter() {

	    enabled_ = false;

	    try {

	        // Check wininet version.
	        //
	        InternetVersionInfo internet_version_info = new InternetVersionInfo();
	        // Handle 0 queries the global WinInet version; the size 8 covers the two 4-byte
	        // version fields.
	        if (!_InternetQueryOption(0,
			    INTERNET_OPTION_VERSION,
			    internet_version_info, 
			    new int[] {8})) { // size of INTERNET_VERSION_INFO
	            Log.warning("Error " + getLastError() + " calling _InternetQueryOption", this);
	        }
	        // If the query failed, both fields are still 0, which counts as an old version below.
	        wininet_major_version_ = internet_version_info.dwMajorVersion;
	        wininet_minor_version_ = internet_version_info.dwMinorVersion;
	    
	        // Check system properties for affirmative steps
	        // that the user has previously taken and which are required.
	        //
	        Boolean user_wants_ctrainet = userEnabledCtraInet();
	        // With no user preference, a major version above 4 or a minor version above 0 is accepted.
	        boolean user_doesnt_care = (wininet_major_version_ > 4 || wininet_minor_version_ > 0) ? true : false;
	
	        // Explicit false disables; with no preference, 4.0 is refused while 4.70 and 5.0 are
	        // accepted; explicit true skips the version check.
	        if (user_wants_ctrainet != null) {
	            if (user_wants_ctrainet.booleanValue() == false) {
	                Log.warning("CtraInet disabled at user request.", this);
	                return;
    		    }
	        }
	        else {
	            if (!user_doesnt_care) {
	                Log.warning("CtraInet disabled because of old version of WinInet, " +
			        wininet_major_version_ + "." + wininet_minor_version_, this);
	                return;
	            }
	        }
	    
	        // Access type 0 tells InternetOpen to use the settings already configured on the
	        // system.
	        int access_type = 0; // preconfigured
	        String proxy_settings_string = null;
	     
            // When ctrainet.useragent is "msie", the proxy setup is left alone and the system
            // settings are used as they are.
            if(!System.getProperty("ctrainet.useragent","").equals("msie")) {
	            access_type = initializeProxySettings();
	            if (proxy_set_) {
	               proxy_settings_string = "http=http://" + proxy_name_ + ":" + proxy_port_;
                }
	        }
	 
	    
	        // Open WinInet API.
	        //
	        hinternet_ = InternetOpen("Mozilla/4.0 (compatible; Centra)",
			     access_type,
			     proxy_settings_string,
			     proxy_exceptions_,
			     0);
	
	        // A zero handle means InternetOpen failed, so the adapter stays disabled.
	        if (hinternet_ == 0) {
	            Log.warning("InternetOpen failed, " + getLastError(), this);
	            return;
	        }
	

	        // If we've got this far, sucessfully initialised !
	        //
	        if (user_wants_ctrainet != null) {
                if (user_wants_ctrainet.booleanValue() == true) {
	                Log.println("CtraInet (JDirect) enabled (user requested):");
                }
	        }
	
	        if (access_type == 3) { // manual proxy
                Log.println("\tSpecifying proxy " + proxy_name_ + ":" + proxy_port_ + ", exceptions '" + 
                             proxy_exceptions_ + "'");
            }
            else {
                if (auto_proxy_configured_) {
                    Log.println("\tUsing proxy auto-config URL " + proxy_autoconfig_url_);
                }
            }
	
	        enabled_ = true;
	        // Publishes "true" as the ctrainet.enabled system property so other code can see that
	        // the adapter is active.
	        System.getProperties().put("ctrainet.enabled", enabled_ + "");
        }
        catch (UnsatisfiedLinkError e) {
        }

    }

    private static native boolean _HttpQueryInfo(int hrequest, 
				 int option, 
				 StringBuffer buffer,
				 int[] size,
				 int[] request_header_index);

    private static native boolean _HttpQueryInfo(int hrequest, 
				 int option, 
				 int[] buffer,
				 int[] size,
				 int[] request_header_index);

    private static native int GetDesktopWindow();

    boolean enabled() {
	    return enabled_;
    }

    int getLastError() {
	    // Reads the last Win32 error code through DllLib rather than from the native methods'
	    // return values.
	    int rcode = DllLib.getLastWin32Error();
	    return rcode;
    }

    boolean HttpQueryContentLength(int hrequest, int[] length) {
        // Same pattern as HttpQueryStatus: the Content-Length header comes back as an int in
        // length[0].
        return _HttpQueryInfo(hrequest,
							  HTTP_QUERY_FLAG_NUMBER | HTTP_QUERY_CONTENT_LENGTH,
							  length,
							  new int[] {4},
							  new int[1]);
    }

    /**
     * Writes the proxy choice into the system-wide WinInet settings and returns the access type
     * for InternetOpen, clearing whichever of the other proxy setups is not in use.
     */
    protected int initializeProxySettings() {
        
        int result = super.initializeProxySettings();
        if (result == 3) { // manual proxy
            Log.println("JDirectWinInetAdapter.initializeProxySettings: configuring manual proxy " + proxy_name_ + ":" + proxy_port_);
            configureManualProxy();
            cleanupAutoProxySettings();
            // A manual proxy has now been written into the system settings, so InternetOpen is
            // told to use the preconfigured settings.
            result = 0; // preconfigured
        } else if (proxy_autoconfig_url_ != null) {
            Log.println("JDirectWinInetAdapter.initializeProxySettings: configuring proxy auto config url = " + proxy_autoconfig_url_);
            auto_proxy_configured_ = configureAutoProxy();
            cleanupManualProxySettings();
        } else {
            Log.println("JDirectWinInetAdapter.initializeProxySettings: configuring direct connection");
            cleanupAutoProxySettings();
            cleanupManualProxySettings();
        }

        return result;
    }

    public void finalize() {
	    // Releases the session handle opened by the constructor when the adapter is garbage
	    // collected.
	    InternetCloseHandle (hinternet_);
    }

    boolean HttpQueryHeader(int hrequest, 
			String name,
			String[] value) 
    {
    	// not used!
    	value[0] = null;
    	// Every name yields null with true, so callers can never find a header through this
    	// method.
    	return true;
    }

    /**
     * Sets the manual proxy globally through InternetSetOption and falls back to registry values;
     * returns true if either way succeeds.
     */
    private boolean configureManualProxy() {

        boolean result = false;

        // First try the preferred API method
        //
        try {
            Log.println("  -- configuring manual proxy through InternetSetOption()");
            InternetProxyInfo proxy_info = new InternetProxyInfo ();
            proxy_info.dwAccessType = 3; // manual proxy
            // The proxy is given as host:port with no scheme prefix, so WinInet uses it for every
            // protocol.
            proxy_info.lpszProxy = proxy_name_ + ":" + proxy_port_;
            
            // need to replace spaces with semi-colons
            //
            proxy_info.lpszProxyBypass = proxy_exceptions_.replace(' ', ';');
            // 12 is the size of the proxy info structure, three 4-byte fields; a false result or
            // any Throwable leads to the registry path.
            result = InternetSetOption(0, INTERNET_OPTION_PROXY, 
                          proxy_info, 12);
            if (!result) {
                Log.println("    -- error calling InternetSetOption, code = " + getLastError() + ", configuring through registry");
            }
        } catch (Throwable e) {
            Log.println("    -- exception calling InternetSetOption: " + e + ", configuring through registry");
        }

        // Fall back on editing registry keys...
        //
        if (!result) {
            try {
        
                // ProxyEnable 1 turns on the ProxyServer value written next; ProxyOverride gets
                // the exceptions with spaces turned into semicolons, so "localhost *.lan" becomes
                // "localhost;*.lan".
                install.SystemTools.writeRegistryDWORD(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "ProxyEnable", 1);
                install.SystemTools.writeRegistryString(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "ProxyServer", (proxy_name_ + ":" + proxy_port_));
                // need to replace spaces in exceptions with semicolons
                //
                install.SystemTools.writeRegistryString(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "ProxyOverride", proxy_exceptions_.replace(' ', ';'));
       
                // Reached only if all three registry writes returned without throwing.
                result = true;
            }
            catch (Throwable e) {
                Log.getInstance().printStackTrace(e);
            }
        }
                
        return result;
    }

    /* Configure the proxy auto-config URL, through InternetSetOption()
    * for newer WinInet versions, otherwise through the registry.
    */
    private boolean configureAutoProxy() {
        // Returns true only if the auto-config URL was stored by one of the two paths.
        boolean result = false;
        if (wininet_minor_version_ >= 2) { // Is this right? Every IE4+ has a minor version less than this?
            Log.println("  -- configuring auto proxy through InternetSetOption()");
	    	InternetPerConnOptionList conn_option_list = new InternetPerConnOptionList();
        
	    	final int CONN_OPTION_COUNT = 2;
        
	    	// 20 bytes is the list header: five 4-byte fields.
	    	conn_option_list.dwSize = 20;
	    	conn_option_list.pszConnection = null;      // NULL -> LAN, otherwise connectoid name
	    	conn_option_list.dwOptionCount = CONN_OPTION_COUNT;
	    	
	    	// Two options of 12 bytes each, laid out as option id at offset 0, value at 4 and a
	    	// zero at 8, so the second option starts at offset 12.
	    	conn_option_list.pOptions = DllLib.allocHGlobal(CONN_OPTION_COUNT * 12);
        
	    	// First INTERNET_PER_CONN_OPTION (auto-config URL)
    	
	    	DllLib.write4(conn_option_list.pOptions, 4, DllLib.stringToHGlobalAnsi(proxy_autoconfig_url_)); // pszValue
	    	DllLib.write4(conn_option_list.pOptions, 0, INTERNET_PER_CONN_AUTOCONFIG_URL); // dwOption
	    	DllLib.write4(conn_option_list.pOptions, 8, 0); // dvReserved
	    
	    	// Second INTERNET_PER_CONN_OPTION (connection flags)
	    	DllLib.write4(conn_option_list.pOptions, 12, INTERNET_PER_CONN_FLAGS);
	    	// The connection flags value selects the auto-config URL as the proxy mode for the LAN
	    	// connection.
	    	DllLib.write4(conn_option_list.pOptions, 16, PROXY_TYPE_AUTO_PROXY_URL);
	    	DllLib.write4(conn_option_list.pOptions, 20, 0);
	    
	    	// On failure dwOptionError is logged to show which of the two options WinInet
	    	// rejected.
	    	if (!InternetSetOption(0, INTERNET_OPTION_PER_CONNECTION_OPTION, 
			    conn_option_list, conn_option_list.dwSize)) {
	    	    Log.println("Error calling InternetSetOption, code = " + getLastError() + ", option error index = " + conn_option_list.dwOptionError);
	    	}
	    	else {
	    	    result = true;
	    	}
        }
        else {
            	Log.println("  -- configuring auto proxy through registry");
            	// Use SystemTools to edit Win Registry
            	try {
		    // Older WinInet versions pick the script up from the AutoConfigURL registry value.
		    install.SystemTools.writeRegistryString(HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "AutoConfigURL", proxy_autoconfig_url_);
		    result = true;
	    	}
            	catch (Throwable e) {
		    Log.println("Error calling SystemTools.writeRegistryString: " + e);
            	}
        }
        return result;
    }
}
