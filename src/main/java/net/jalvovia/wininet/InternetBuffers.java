/*
 * Java-side copy of the Win32 INTERNET_BUFFERS structure, which HttpSendRequestEx fills and hands
 * to native code.
 */
package net.jalvovia.wininet;

/** 
    <p>
    Mapping of win32 INTERNET_BUFFERS.
    </p>
*/
class InternetBuffers {
    int dwStructSize=40;
    int Next;
    int lpcszHeader;
    int dwHeadersLength;
    int dwHeadersTotal;
    int lpvBuffer;
    int dwBufferLength;
    int dwBufferTotal;
    int dwOffsetLow;
    int dwOffsetHigh;
}
