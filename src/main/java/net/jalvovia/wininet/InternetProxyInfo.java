package net.jalvovia.wininet;

/**
   <p>
   Proxy information structure.
   The names are also required to be correct!
   </p>
*/
class InternetProxyInfo {
    /**
     * Three 4-byte fields. This is why configureManualProxy passes a length of 12.
     */
    int    dwAccessType; // see InternetOpen
    String lpszProxy; // proxy string
    String lpszProxyBypass; // what string to bypass (null unless dwAccessType is INTERNET_OPEN_TYPE_PROXY)
}
