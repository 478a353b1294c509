package install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Decodes the wrapped stream into characters with the given encoding. The byte-array reads encode
 * those characters again with the same encoding.
 */
public class PropertyInputStream extends InputStream {

    private static final String FILE_ENCODING = "file.encoding";

    private InputStream fis_ = null;

    private Reader reader_ = null;

    private String fileEncoding_ = null;

    private char [] charArray_ = null;

    // Encoded bytes that did not fit the caller's array; the next read gives them first.
    private byte [] pending_ = null;

    /*
     * close the stream
     */
    public void close()
            throws IOException {
        // Closing the reader chain also closes the wrapped stream.
        reader_.close();
    }

    /*
     * reset the stream
     */
    public synchronized void reset()
            throws IOException {
        reader_.reset();
    }

    /*
     * Default Constructor
     */
    private PropertyInputStream() {
    }

    /*
     * Constructor
     * throws UnsupportedEncodingException
     * throws FileNotFoundException
     *
     */
    public PropertyInputStream(String fileName)
            throws FileNotFoundException, UnsupportedEncodingException {
        this(new FileInputStream(fileName));
    }

    /*
     * Constructor
     * @param File
     * throws IOException
     * throws FileNotFoundException
     *
     */
    public PropertyInputStream(File file)
            throws FileNotFoundException, IOException {
        // The file is resolved to its canonical path, then opened by name.
        this(file.getCanonicalPath());
    }

    /*
     * Constructor
     * throws UnsupportedEncodingException
     * throws FileNotFoundException
     *
     */
    public PropertyInputStream(FileDescriptor fd)
            throws FileNotFoundException, UnsupportedEncodingException {
        this(new FileInputStream(fd));
    }

    /*
     * Constructor
     * throws UnsupportedEncodingException
     */
    public PropertyInputStream(InputStream is, String encoding)
            throws UnsupportedEncodingException {
        fis_ = is;
        fileEncoding_ = encoding;
        reader_ = new BufferedReader(new InputStreamReader(fis_,
                                                           fileEncoding_));
    }

    /*
     * Constructor
     * throws UnsupportedEncodingException
     */
    public PropertyInputStream(InputStream is)
            throws UnsupportedEncodingException {
        // The default is the file.encoding system property; a null value makes the reader
        // constructor throw.
        this(is, System.getProperty(FILE_ENCODING));
    }

    /*
     * Reads a character of data
     * throws IOException
     */
    public int read()
            throws IOException {
        // Returns a character value from 0 to 65535 or -1, not a byte.
        return reader_.read();
    }

    /*
     * read(byte[])
     * Reads characters and stores them into a byte array
     * throws IOException
     */
    public int read(byte [] byteArr)
            throws IOException {
        return read(byteArr, 0, byteArr.length);
    }

    /*
     * read(byte[], int, int)
     * throws IOException
     */
    public int read(byte [] byteArr, int off,
                    int len)
            throws IOException {

        if (len == 0)
            return 0;

        if (reader_ == null)
            return fis_.read(byteArr, off, len);

        if (pending_ != null)
            return copyCharArrToByteArr(0, byteArr, off, len);

        /*
         * Evaluate num of bytes
         */
        int readLen = len;
        int nread = -1;

        /*
         * Instantiate the char array
         */
        if (charArray_ == null || charArray_.length < readLen)
            charArray_ = new char [readLen];

        /*
         * Read the array
         */
        nread = reader_.read(charArray_, 0, readLen);

        if (nread == -1)
            return -1;

        return copyCharArrToByteArr(nread, byteArr,
                                    off, len);
    }

    /*
     * available
     * throws IOException
     */
    public int available()
            throws IOException {
        // Counts undecoded bytes in the wrapped stream, not characters already buffered by the
        // reader.
        return fis_.available();
    }

    /*
     * mark
     */
    public synchronized void mark(int readAheadLimit) {
        // InputStream.mark cannot throw, so reader failures are dropped here.
        try {
            reader_.mark(readAheadLimit);
        } catch (IOException ioe) {
        } catch (Exception e) {
        }
    }

    /*
     * markSupported
     */
    public boolean markSupported() {
        return reader_.markSupported();
    }

    /*
     * copyCharArrToByteArr
     * throws IOException
     */
    private int copyCharArrToByteArr(int readLen, byte [] byteArr,
                                     int off, int len)
            throws IOException {
        byte [] tempArr = null;
        String tempStr = null;
        int numBytesWritten = 0;
        /*
         * Convert charArr to bytes
         */
        tempStr = new String(charArray_, 0, readLen);
        tempArr = (pending_ != null) ? pending_ : tempStr.getBytes(fileEncoding_);
        pending_ = (tempArr.length > len) ? Arrays.copyOfRange(tempArr, len, tempArr.length) : null;
        /*
         * Copy the bytes into the caller's array and zero the remainder
         */
        int i = 0;
        while ((i < tempArr.length) && (i < len)) {
            byteArr[off + i] = tempArr[i];
            ++i;
        }
        numBytesWritten = i;
        // The rest of the requested range is zero-filled, but only copied bytes are counted. With
        // len 10 and 6 encoded bytes, 6 is returned and slots 6 to 9 are zeroed.
        while (i < len) {
            byteArr[off + i] = 0;
            ++i;
        }
        return numBytesWritten;
    }

    public long skip(long n)
            throws IOException {
        // n counts characters, not bytes.
        return reader_.skip(n);
    }
}  // End of  PropertyInputStream.java
