package net.jalvovia.wininet;

/**
  <p>
  Returned by win32 InternetQueryOption(INTERNET_OPTION_VERSION).
  </p>
*/
class InternetVersionInfo {
    /**
     * Two 4-byte ints. This is why the constructor queries with a length of 8.
     */
    int dwMajorVersion;
    int dwMinorVersion;
}
