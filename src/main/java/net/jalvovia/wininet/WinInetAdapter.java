/*
 * Defines how the native WinInet HTTP functions are called: Win32 constants, one abstract method
 * per native call, and proxy fields shared with subclasses. Handles are passed as ints, and values
 * a native call hands back come through one-element arrays such as result[], length[] or status[].
 * getInstance picks one implementation and caches it for the life of the class. It uses
 * JDirectWinInetAdapter if that constructs and reports enabled, and JNIWinInetAdapter otherwise.
 * initializeProxySettings turns the standard http.* system properties into an access type and
 * fills the proxy fields.
 */
package net.jalvovia.wininet;

abstract class WinInetAdapter
{
    public static final String ENABLED_PROPERTY = "ctrainet.enabled";
    
    public static final String USER_AGENT_PROPERTY = "ctrainet.useragent";
    
    final static int INTERNET_FLAG_SECURE = 8388608;
    
    final static int INTERNET_FLAG_KEEP_CONNECTION = 4194304;
    
    final static int INTERNET_FLAG_RESYNCHRONIZE = 2048;
    
    /**
     * Equal to Integer.MIN_VALUE, with only the top bit set; it is written as a negative number
     * because Java int is signed. HTTP_ADDREQ_FLAG_REPLACE has the same value.
     */
    final static int INTERNET_FLAG_RELOAD = -2147483648;
    
    final static int INTERNET_FLAG_CACHE_ASYNC = 128;
    
    final static int INTERNET_FLAG_MAKE_PERSISTENT = 33554432;
    
    final static int INTERNET_FLAG_NO_AUTH = 262144;
    
    final static int INTERNET_FLAG_NO_CACHE_WRITE = 67108864;
    
    final static int INTERNET_FLAG_NO_COOKIES = 524288;
    
    /**
     * Has the same value as INTERNET_FLAG_SECURE. WINHTTP_FLAG_BYPASS_PROXY_CACHE and
     * WINHTTP_FLAG_REFRESH below are also equal, so once either is combined into a flags word the
     * two cannot be told apart.
     */
    final static int WINHTTP_FLAG_SECURE = 8388608;
    
    final static int WINHTTP_FLAG_ESCAPE_PERCENT = 4;
    
    final static int WINHTTP_FLAG_NULL_CODEPAGE = 8;
    
    final static int WINHTTP_FLAG_BYPASS_PROXY_CACHE = 256;
    
    final static int WINHTTP_FLAG_REFRESH = 256;
    
    final static int WINHTTP_FLAG_ESCAPE_DISABLE = 64;
    
    final static int WINHTTP_FLAG_ESCAPE_DISABLE_QUERY = 128;
    
    final static int INTERNET_OPEN_TYPE_PRECONFIG = 0;
    
    final static int INTERNET_OPEN_TYPE_PROXY = 3;
    
    final static int INTERNET_SERVICE_HTTP = 3;
    
    final static int INTERNET_OPTION_PROXY_USERNAME = 43;
    
    final static int INTERNET_OPTION_PROXY_PASSWORD = 44;
    
    final static int FLAGS_ERROR_UI_FILTER_FOR_ERRORS = 1;
    
    /**
     * The error codes below are offsets from this base, so ERROR_INTERNET_CONNECTION_ABORTED is
     * 12030 and ERROR_INTERNET_CONNECTION_RESET is 12031.
     */
    final static int INTERNET_ERROR_BASE = 12000;
    
    final static int ERROR_INTERNET_INCORRECT_PASSWORD = INTERNET_ERROR_BASE + 14;
    
    final static int ERROR_INTERNET_CONNECTION_ABORTED = INTERNET_ERROR_BASE + 30;
    
    final static int ERROR_INTERNET_CONNECTION_RESET = INTERNET_ERROR_BASE + 31;
    
    final static int ERROR_INTERNET_FORCE_RETRY = INTERNET_ERROR_BASE + 32;
    
    final static int FLAGS_ERROR_UI_FLAGS_GENERATE_DATA = 4;
    
    final static int FLAGS_ERROR_UI_FLAGS_CHANGE_OPTIONS = 2;
    
    final static int HTTP_ADDREQ_FLAG_ADD_IF_NEW = 268435456;
    
    final static int HTTP_ADDREQ_FLAG_REPLACE = -2147483648;
    
    final static int HTTP_ADDREQ_FLAG_ADD = 536870912;
    
    final static int HSR_INITIATE = 8;
    
    final static int HSR_CHUNKED = 32;
    
    final static int ERROR_SUCCESS = 0;
    
    /**
     * Read and written only under the class lock in getInstance. Once set it is never cleared, so
     * every caller shares one adapter.
     */
    private static WinInetAdapter instance_;
    
    /**
     * These proxy fields are filled by initializeProxySettings. When http.proxySet is not true,
     * the host, port and exceptions keep whatever values they already had.
     */
    boolean proxy_set_;
    
    String proxy_name_;
    
    int proxy_port_;
    
    String proxy_exceptions_;
    
    String proxy_autoconfig_url_;
    
    abstract boolean supportsHttpSendRequestEx();
    
    abstract int InternetErrorDlg(int hrequest, int error, int flags, byte[] data);
    
    abstract int InternetConnect(String server_name, int server_port, String user_name, String password, int service, int flags, int result[]);
    
    abstract boolean InternetQueryOption(int handle, int option, StringBuffer buffer, int length[]);
    
    abstract boolean HttpSendRequest(int hrequest, String headers, int headers_length, byte data[], int data_length);
    
    abstract boolean HttpSendRequestEx(int hrequest, int total_length, int flags);
    
    abstract int InternetOpen(String agent, int access_type, String proxy_name, String proxy_bypass, int flags);
    
    abstract boolean InternetSetCookie(String url, String cookie_name, String cookie_data);
    
    /**
     * Returns one of three states: null when ctrainet.enabled is unset, TRUE only for the text
     * "true" in any letter case, and FALSE for any other text such as "yes".
     */
    protected static Boolean userEnabledCtraInet()
    {
        String enableString = System.getProperty(ENABLED_PROPERTY);
        if (enableString != null)
            return Boolean.valueOf(enableString);
        else
            return null;
    }
    
    abstract String getWinInetFilename();
    
    abstract boolean InternetReadFile(int hrequest, byte buffer[], int offset, int amount, int bytes_read[]);
    
    abstract boolean InternetCloseHandle(int handle);
    
    abstract boolean HttpQueryStatus(int hrequest, int status[]);
    
    abstract int HttpOpenRequest(int hconnect, String verb, String object_name, String version, String referrer, String accept_types, int flags, int result[]);
    
    public static void main(String[] args)
    {
        // Selecting the adapter here runs the same loading path as normal use. Any Throwable,
        // including a linkage error, is printed rather than rethrown.
        try
        {
            Log.getInstance().startReporting();
            WinInetAdapter win_inet = getInstance();
            System.out.println("CtraInet loaded ok.");
            System.out.println("supportsHttpSendRequestEx()=" + win_inet.supportsHttpSendRequestEx());
        }
        
        catch (Throwable e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    abstract boolean HttpQueryRawHeaders(int hrequest, String headers[][]);
    
    abstract boolean HttpQueryContentLength(int hrequest, int length[]);
    
    protected int initializeProxySettings()
    {
        int access_type = INTERNET_OPEN_TYPE_PRECONFIG;
        // Boolean.valueOf accepts "true" in any letter case. Any other value, or the default
        // "false", leaves the access type at INTERNET_OPEN_TYPE_PRECONFIG.
        proxy_set_ = Boolean.valueOf(System.getProperty("http.proxySet", "false")).booleanValue();
        if (proxy_set_)
        {
            access_type = INTERNET_OPEN_TYPE_PROXY;
            // Can be null if http.proxyHost is unset even though http.proxySet is true.
            proxy_name_ = System.getProperty("http.proxyHost");
            // Defaults to 80 when unset. A non-numeric value throws NumberFormatException out of
            // this method.
            proxy_port_ = Integer.valueOf(System.getProperty("http.proxyPort", "80")).intValue();
            // Java separates non-proxy hosts with '|', and this turns them into a space-separated
            // list: "a.com|*.b.org" becomes "a.com *.b.org".
            proxy_exceptions_ = System.getProperty("http.nonProxyHosts", "").replace('|', ' ');
        }
        String PACfile = System.getProperty("http.PACfile");
        if ((PACfile != null) && (PACfile.indexOf("://") == -1))
        {
            StringBuffer PAC_URL = new StringBuffer(PACfile);
            PAC_URL.insert(0, "http://");
            proxy_autoconfig_url_ = PAC_URL.toString();
        }
        else
            proxy_autoconfig_url_ = PACfile;
        // Only the access type is returned. The host, port, exceptions and PAC URL are left in
        // fields for the caller to read.
        return access_type;
    }
    
    abstract boolean HttpEndRequest(int hrequest);
    
    abstract boolean HttpQueryHeader(int hrequest, String name, String value[]);
    
    abstract boolean enabled();
    
    abstract boolean HttpAddRequestHeaders(int hrequest, String headers, int length, int modifiers);
    
    abstract int getLastError();
    
    abstract boolean InternetWriteFile(int hrequest, byte buffer[], int amount);
    
    // Prefers the J/Direct adapter when it loads and is enabled, otherwise falls back to JNI.
    static WinInetAdapter getInstance()
    {
        // Locking the class object means concurrent first calls still construct a single adapter.
        synchronized (WinInetAdapter.class)
        {
            if (instance_ == null)
            {
                try
                {
                    // Any Throwable from this constructor, such as a missing class or native
                    // library, is swallowed so that the JNI adapter is tried instead.
                    instance_ = new JDirectWinInetAdapter();
                    // An instance that constructs but reports disabled is not kept; the JNI
                    // adapter below overwrites it.
                    if (instance_.enabled())
                        return instance_;
                }
                
                catch (Throwable e) {}
                instance_ = new JNIWinInetAdapter();
            }
            return instance_;
        }
    }

}
