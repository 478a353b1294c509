/*
 * Returns the response body as a String, turning each byte into the char with the same code (0 to
 * 255) and decoding no charset. With a negative content length it reads to the end of the stream.
 * Otherwise it stops after that many bytes or at an earlier end, so a length of 3 over abcd gives
 * abc.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

class SimpleStringHandler extends ContentHandler {

    public Object getContent(URLConnection urlc) throws IOException {
	int len;
	if ((len = urlc.getContentLength()) < 0) {
	    InputStream in = urlc.getInputStream();
	    StringBuffer sb = new StringBuffer();
	    int charRead;
	    try {
	        while ((charRead = in.read()) >= 0) {
	            sb.append((char)charRead);
	        }
	    }
	    finally {
	        in.close();
	    }
	    return sb.toString();
	}

	int charRead;
	InputStream in = urlc.getInputStream();
	StringBuffer sb = new StringBuffer();
	try {
	    for (int i = 0; i < len && (charRead = in.read()) >= 0; i++) {
	        sb.append((char)charRead);
	    }
	}
	finally {
	    in.close();
	}
	return sb.toString();
    }

}
