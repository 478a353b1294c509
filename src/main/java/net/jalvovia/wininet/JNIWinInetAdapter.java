/*
 * Loads a native WinInet bridge library through JNI, checks its version and the user's choice,
 * opens one WinInet session handle, and then exposes the native calls to callers as
 * package-private methods. All setup happens in the constructor, in this order: load the DLL, call
 * initialize(), read the version fields, decide whether to enable, build proxy settings and call
 * InternetOpen. Only a fully successful constructor sets enabled_ and the enabled system property,
 * so callers should check enabled() before using the natives. The session handle from InternetOpen
 * is shared by InternetConnect and closed in finalize().
 */
package net.jalvovia.wininet;

import java.io.File;

/**
 * Every native here needs the library loaded in the constructor; calling one after a failed load
 * throws UnsatisfiedLinkError.
 */
final class JNIWinInetAdapter extends WinInetAdapter
{
    native boolean HttpAddRequestHeaders(int request,
                                         String headers,
                                         int headers_length,
                                         int modifiers);

    native boolean HttpEndRequest(int request);

    native int HttpOpenRequest(
                                           int connect,
                                           String verb,
                                           String object_name,
                                           String version,
                                           String referrer,
                                           String accept_types,
                                           int flags,
                                           int[] status);
    native boolean HttpQueryHeader(int request,
                                           String header,
                                           String[] value);

    native boolean HttpQueryContentLength(int request,
                                           int[] status);

    native boolean HttpQueryRawHeaders(int request,
                                               String[][] headers);
    native boolean HttpQueryStatus(int request,
                                           int[] status);

    native boolean HttpSendRequest(int request,
                                           String headers,
                                           int headers_length,
                                           byte[] optional,
                                           int optional_length);

    native boolean HttpSendRequestEx(int request,
                                             int buffers_in,
                                             int flags);


    native boolean InternetCloseHandle(int handle);

    native boolean InternetQueryOption(int handle,
                                               int option,
                                               StringBuffer buffer,
                                               int[] buffer_length);

    native boolean InternetSetCookie(
                                             String url,
                                             String name,
                                             String cookie);

    /**
     * Takes the session handle explicitly; outside callers use the overload below, which supplies
     * hinternet_.
     */
    private native int InternetConnect(int hinternet,
                               String server_name,
                               int server_port,
                               String user_name,
                               String password,
                               int service,
                               int flags,
                               int[] context);

    native int InternetErrorDlg(int hwnd,
                                        int request,
                                        int error,
                                        byte[] ptr);


    native int InternetOpen(String agent_name,
                    int access_type,
                    String proxy,
                    String proxy_bypass,
                    int flags);


    /**
     * Synchronized on the adapter, so reads through this instance run one at a time, even across
     * different handles.
     */
    synchronized native boolean InternetReadFile(int handle,
                            byte[] buffer,
                            int number_of_bytes_to_read,
                            int ptr,
                            int[] number_of_bytes_read);
    native boolean InternetWriteFile(
                                             int file,
                                             byte[] buffer,
                                             int number_of_bytes_to_write);

    private native void initialize();
    native boolean supportsHttpSendRequestEx();

    /**
     * Closes the session handle when the adapter is collected; if InternetOpen never ran or
     * failed, hinternet_ is still 0 and that value is passed.
     */
    public void finalize()
    {
        InternetCloseHandle(hinternet_);
    }
    /**
     * The constructor reads this right after InternetOpen returns 0, to put the error in its
     * warning.
     */
    int getLastError()
    {
        return last_error_;
    }
    String getWinInetFilename()
    {
        return wininet_filename_;
    }

    boolean enabled()
    {
        return enabled_;
    }

    /**
     * Passes the session handle opened by the constructor; until that succeeds, hinternet_ is 0.
     */
    int InternetConnect(String server_name,
            int server_port, String user_name,
            String password, int service,
            int flags, int[] context)
    {

        return InternetConnect(hinternet_,
                       server_name,
                       server_port,
                       user_name,
                       password,
                       service,
                       flags,
                       context);
    }

    /**
     * This constructor logs through Log, so Log.getInstance().startReporting() must run first.
     * Otherwise the first Log.println throws IllegalStateException, which the catch below does not
     * handle.
     */
    JNIWinInetAdapter()
    {
        String dll_name = null;
        boolean loaded = false;
        try
        {
            dll_name = JNIWinInetAdapterConfig.getWinInetDllName();
            // A null or empty configured name falls back to the same default that the config class
            // holds.
            if (dll_name == null || dll_name.equals(""))
                dll_name = "ctraInet";

            if(!(dll_name.equalsIgnoreCase("ctrahttp")))	// usually wants CtraInet from the install dir; ctrahttp is taken from PATH
            {
                // If symposium.home is unset, the null parent makes this the relative path bin,
                // resolved against the working directory.
                File install_dir = new File(System.getProperty("symposium.home"), "bin");
                // With home H and the default name, this is H\bin\ctraInet.dll.
                File our_dll = new File(install_dir, dll_name + ".dll");
                if (our_dll.exists()) {
                    Log.println("Loading " + our_dll);
                    System.load(our_dll.getAbsolutePath());
                    loaded = true;
                }
                else
                    Log.println("File not found: " + our_dll);
            }
                        
            // Otherwise the library path is searched by name. An UnsatisfiedLinkError ends in the
            // catch below with enabled_ still false.
            if (!loaded)
                System.loadLibrary(dll_name);
       
            // Must run before the version fields, filename and last error are read below; the Java
            // code here never assigns them.
            initialize();

            String wininet_name = getWinInetFilename();
            Log.println("Loaded: " + wininet_name);
            // Stays null if FileVersion throws, so the log lines then show (null).
            String file_version = null;
            try {
                FileVersion fv = new FileVersion(wininet_name);

                file_version = fv.toString();
            }
            catch (Exception e) { }

            // null means no user preference. FALSE disables regardless of version, and TRUE skips
            // the version check entirely, so 4.0 is accepted.
            Boolean user_enabled = WinInetAdapter.userEnabledCtraInet();
            // CtraHttp skips the WinInet version check. Otherwise a version 4 or older must have a
            // minor version above zero, so 4.0 is rejected and 4.70 and 6.0 pass.
            boolean version_ok = ((dll_name.equalsIgnoreCase("CtraHttp")) || (wininet_major_version_ > 4) || (wininet_minor_version_ > 0));

            if (user_enabled != null) {
                if (!user_enabled.booleanValue()) {
                    Log.warning(dll_name + " disabled at user request.", this);
                    return;
                }
            }
            else if(!version_ok) {
                Log.warning(dll_name + " disabled because of old version of WinInet, "
                            + wininet_major_version_ + "."
                            + wininet_minor_version_ + " (" +
                            file_version + ")",
                            this);
                return;
            }
            // These stay 0 and null when the user-agent property is msie, and the log then reports
            // Internet Options.
            int access_type = 0;
            String proxy_server = null;
            String agent_name = "Mozilla/4.0 (compatible; Acme)";

            String agent_type = System.getProperty(USER_AGENT_PROPERTY, "");
            if(!(agent_type.equals("msie")))
            {
                access_type = initializeProxySettings();

                if(proxy_set_)
                    proxy_server = "http=http://" + proxy_name_ + ":" + proxy_port_;
            }
            // Every early return above leaves hinternet_ at 0 and enabled_ false.
            hinternet_ = InternetOpen(agent_name, access_type, proxy_server, proxy_exceptions_, 0);

            if(hinternet_ == 0)
            {
                Log.warning("InternetOpen failed, " + getLastError(), this);
                return;
            }

            if (user_enabled != null && user_enabled.booleanValue())
                Log.println(dll_name + " (JNI) enabled (user requested):");
            else
                Log.println(dll_name + " (JNI) enabled:");

            Log.println("\t" + dll_name + " version " + wininet_major_version_ + "."
                        + wininet_minor_version_ + " (" + file_version + ")");
            if(access_type == INTERNET_OPEN_TYPE_PROXY)
                Log.println("\tSpecifying proxy " + proxy_name_ + ":" + proxy_port_ +
                            ", exceptions '" + proxy_exceptions_ + "'");
            else
                Log.println("\tUsing Internet Options for proxy settings.");
            // Reached only after InternetOpen returned a nonzero handle.
            enabled_ = true;
                
            // Publishes the string true; the failure paths in this constructor never set the
            // property.
            System.getProperties().put(ENABLED_PROPERTY, enabled_ + "");
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.warning("Couldn't load " + dll_name + ".dll, " + e, this);
        }
    }

    private boolean enabled_ = false;
    private int wininet_major_version_;
    private int wininet_minor_version_;
    private int last_error_;
    private String wininet_filename_;
    /**
     * Session handle from InternetOpen; it is 0 until that succeeds and is used by InternetConnect
     * and finalize().
     */
    private int hinternet_;

}
