/*
 * Presents an HTTP response body as a Java InputStream, reading it through the adapter's
 * InternetReadFile on one native request handle. Reads pass through to the nested
 * ResponseInputStream. When the configuration turns the watchdog on, it arms a WinInetWatchdog
 * thread around each native read, so a read that blocks past its deadline has the connection's
 * request closed from that other thread. The outer stream, its ResponseInputStream and the
 * watchdog all hold the MSURLConnection. Closing either stream, or reaching end of data, closes
 * the request and drops the streams' reference. After that, every read returns -1 without touching
 * the native handle.
 */
package net.jalvovia.wininet;

import java.io.IOException;
import java.io.InputStream;

final class WinInetInputStream extends InputStream
{
    private static final int CHUNK_SIZE = 32768;
    
    private static final int BIG_RESPONSE_SIZE = 4096;
    
    private final boolean do_cache_ = false;
    
    MSURLConnection connection_;
    
    int hrequest_;
    
    int content_length_;
    
    private long last_read_;
    
    private InputStream in_;
    
    public synchronized void close()
            throws IOException
    {
        // Repeat calls are harmless because in_ is nulled. connection_ is nulled too, but the
        // watchdog keeps its own reference.
        if (in_ != null)
            in_.close();
        in_ = null;
        connection_ = null;
    }
    
    WinInetInputStream(MSURLConnection conn, int hrequest)
            throws IOException
    {
        connection_ = conn;
        hrequest_ = hrequest;
        // A missing Content-length yields -1, and a non-numeric header throws
        // NumberFormatException. Within this file, the value only appears in the read-failure log
        // message.
        String value = conn.findHeader("Content-length", "-1");
        content_length_ = Integer.valueOf(value).intValue();
        // The returned adapter is discarded. The call makes adapter selection, and any failure in
        // it, happen at construction rather than on the first read.
        WinInetAdapter.getInstance();
        in_ = new ResponseInputStream(this);
    }
    
    public int read()
            throws IOException
    {
        byte value[] = new byte[1];
        if (read(value, 0, 1) == -1)
            return -1;
        // Masking gives 0..255, so a 0xFF byte comes back as 255 and -1 keeps meaning end of
        // stream.
        return value[0]&0xFF;
    }
    
    public synchronized int read(byte buffer[], int pos, int amount)
            throws IOException
    {
        // in_ is null after close or after the inner stream reported end, so no further native
        // read is attempted.
        if (in_ == null)
            return -1;
        amount = in_.read(buffer, pos, amount);
        // End of data closes the inner stream right away, which stops the watchdog and closes the
        // native request without waiting for close().
        if (amount < 0)
        {
            in_.close();
            in_ = null;
        }
        return amount;
    }
    
    private void fillCache(ResponseCache cache, byte buff[], int offset, int amount, int values[])
            throws IOException
    {
        WinInetAdapter win_inet = WinInetAdapter.getInstance();
        boolean ok = win_inet.InternetReadFile(hrequest_, buff, offset, amount, values);
        int last_error_code = win_inet.getLastError();
        // Only aborted or reset connection errors pass without an exception. The count left in
        // values[0] then decides whether any bytes are written to the cache.
        if ((!ok) && (last_error_code != WinInetAdapter.ERROR_INTERNET_CONNECTION_ABORTED) && (last_error_code != WinInetAdapter.ERROR_INTERNET_CONNECTION_RESET))
            throw new IOException("InternetReadFile failed, " + last_error_code);
        if (values[0] > 0)
            cache.write(buff, 0, values[0]);
    }
    
    /**
     * A single-use background thread. watchdogTimeout holds an absolute deadline in milliseconds,
     * or 0 when disarmed; the reading thread writes it while run polls it.
     */
    static class WinInetWatchdog extends Thread
    {
        private MSURLConnection conn_;
        
        long watchdogTimeout;
        
        boolean doRun;
        
        private int TIMEOUT_MILLISECONDS;
        
        private int IDLE_SLEEP_MILLISECONDS;
        
        private final int MAX_IDLE_SLEEP_MILLISECONDS;
        final WinInetInputStream outer;

        public void startTimer()
        {
            startTimer(TIMEOUT_MILLISECONDS, IDLE_SLEEP_MILLISECONDS);
        }
        
        public void startTimer(int timeout_millisec, int idle_millisec)
        {
            TIMEOUT_MILLISECONDS = timeout_millisec;
            IDLE_SLEEP_MILLISECONDS = idle_millisec;
            // The deadline is absolute: startTimer(28000, 28000) at time T arms T+28000. The idle
            // value only sets how long run sleeps once the timer is disarmed again.
            watchdogTimeout = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
        }
        
        public void stopTimer()
        {
            // Zero means disarmed, so run switches to idle sleeping instead of firing.
            watchdogTimeout = 0L;
        }
        
        public WinInetWatchdog(WinInetInputStream stream, MSURLConnection in_conn)
        {
            super();
            outer = stream;
            watchdogTimeout = 0L;
            doRun = true;
            TIMEOUT_MILLISECONDS = 15000;
            IDLE_SLEEP_MILLISECONDS = 15000;
            MAX_IDLE_SLEEP_MILLISECONDS = 300000;
            conn_ = in_conn;
            watchdogTimeout = 0L;
        }
        
        public void initTimer()
        {
            doRun = true;
            // A Thread can be started only once, which is why ResponseInputStream builds a new
            // watchdog once the old one has died. Priority 6 is one above Thread.NORM_PRIORITY.
            start();
            setPriority(6);
        }
        
        public void terminateTimer()
        {
            // Only sets a flag. The thread notices it on its next wake, up to one sleep later, and
            // the request is not closed.
            doRun = false;
        }
        
        // Closes the outstanding request once a started timer runs out; exits after staying idle too long.
        public void run()
        {
            long idle_cycles = 0L;
            setName("WinInet Watchdog - " + getName());
            do
            {
                long next_sleep;
computeSleep:
                {
                    if (!doRun)
                        break;
                    long limit = watchdogTimeout;
                    if (limit == 0L)
                    {
                        next_sleep = IDLE_SLEEP_MILLISECONDS;
                        // With the default 15000 ms idle sleep, this check passes at 0, 15000, …
                        // 300000 ms and fails at 315000, so the thread ends after 21 idle sleeps.
                        if (idle_cycles > MAX_IDLE_SLEEP_MILLISECONDS)
                        {
                            Log.warning("*** WinInetInputStream Watchdog thread was idle too long (" + MAX_IDLE_SLEEP_MILLISECONDS / 1000 + " sec) so terminating.", this);
                            return;
                        }
                        idle_cycles += IDLE_SLEEP_MILLISECONDS;
                    }
                    else
                    {
                        // The remaining time is slept in one go and the deadline is reread
                        // afterwards, because stopTimer or startTimer may have changed it
                        // meanwhile.
                        next_sleep = limit - System.currentTimeMillis();
                        idle_cycles = 0L;
                        if (next_sleep > 0L)
                            break computeSleep;
                        if (conn_ != null)
                        {
                            // conn_ is nulled right after this call, so this thread closes the
                            // request at most once.
                            conn_.closeRequest();
                            conn_ = null;
                            Log.warning("*** WinInet was jammed -- closing outstanding request ", this);
                            Log.warning("*** Timeout exceeded (" + TIMEOUT_MILLISECONDS + " milliseconds)", this);
                        }
                        doRun = false;
                        return;
                    }
                }
                try
                {
                    Thread.sleep(next_sleep);
                }
                catch (InterruptedException e) { }
            } while (true);
        }
    }

    static class ResponseInputStream extends InputStream
    {
        /**
         * Null until the first read with the watchdog configured on, and null again after close.
         */
        private WinInetWatchdog timer;
        
        final WinInetInputStream outer;

        public synchronized void close()
                throws IOException
        {
            if (timer != null)
            {
                timer.terminateTimer();
                timer = null;
            }
            // connection_ is null after an earlier close, so a repeat close does not close the
            // request twice.
            if (outer.connection_ != null)
            {
                outer.connection_.closeRequest();
                outer.connection_ = null;
            }
        }
        
        ResponseInputStream(WinInetInputStream stream)
        {
            super();
            outer = stream;
            timer = null;
        }
        
        public int read()
                throws IOException
        {
            byte value[] = new byte[1];
            if (read(value, 0, 1) < 0)
                return -1;
            return value[0]&0xFF;
        }
        
        public synchronized int read(byte buffer[], int offset, int amount)
                throws IOException
        {
            WinInetAdapter win_inet = WinInetAdapter.getInstance();
            int values[] = new int[1];
            // The watchdog is created on the first read, and only when the configuration enables
            // it; again when it has ended after staying idle between reads.
            if ((timer == null || !timer.isAlive()) && JNIWinInetAdapterConfig.getUseWatchDogTimer())
            {
                timer = new WinInetWatchdog(outer, outer.connection_);
                timer.initTimer();
            }
            if (timer != null)
            {
                // Adds one second for each whole 2500 bytes requested, on top of 15 s. An amount
                // of 32768 gives 15000 + 13 * 1000 = 28000 ms, and an amount of 100 gives 15000
                // ms.
                int timeout = 15000 + (amount / 2500) * 1000;
                int time_between_checks = timeout;
                if (timeout < 15000)
                    timeout = 15000;
                if (time_between_checks < 200)
                    time_between_checks = 200;
                // The same value becomes the idle sleep once the timer is disarmed, so larger
                // reads also lengthen the watchdog's idle polling.
                timer.startTimer(timeout, time_between_checks);
            }
            // Only this native call runs under the deadline. The timer is disarmed straight after,
            // whether the call succeeded or failed, so a stale deadline cannot close a request
            // that is no longer blocked.
            boolean ok = win_inet.InternetReadFile(outer.hrequest_, buffer, offset, amount, values);
            if (timer != null)
                timer.stopTimer();
            if (!ok)
            {
                // read_bytes reports the requested amount, because no count is known after a
                // failure.
                Log.println("content_length=" +outer.content_length_+ ", read_bytes=" + amount + " offset=" + offset);
                throw new IOException("InternetReadFile failed, " + win_inet.getLastError());
            }
            // A successful read of zero bytes is reported as -1 (end of stream), which makes the
            // outer stream close itself.
            if (values[0] > 0)
                return values[0];
            else
                return -1;
        }
    }
        


}
