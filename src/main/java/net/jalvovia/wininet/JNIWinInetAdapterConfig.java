/*
 * Holds process-wide static settings: the DLL name the JNI adapter loads, default ctraInet, and a
 * watchdog-timer flag, default true.
 */
package net.jalvovia.wininet;

public class JNIWinInetAdapterConfig
{	
    public static void setUseWatchDogTimer(boolean use) {
        useWatchDogTimer = use;
    }	
    public static boolean getUseWatchDogTimer() {
        return useWatchDogTimer;
    }
    public static void setWinInetDllName(String name) {
        winInetDllName = name;
    }
    public static String getWinInetDllName() {
        return winInetDllName;
    }
    private static String winInetDllName = "ctraInet";
    private static boolean useWatchDogTimer = true;
}
