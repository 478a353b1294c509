package net.jalvovia.wininet;

import java.io.IOException;
import java.io.InputStream;

/**
 * A store that takes response bytes through write and later returns them as one input stream.
 */
interface ResponseCache {
    InputStream getInputStream()
	throws IOException;

    void write( byte [] response,
		int offset,
		int bytes_read )
	throws IOException;
}
