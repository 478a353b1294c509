/*
 * Holds a response in memory. write appends to a growable buffer, and getInputStream turns those
 * bytes into an input stream and drops the buffer. The order is fixed: all writes first, then a
 * single getInputStream.
 */
package net.jalvovia.wininet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final
class MemoryResponseCache
    implements ResponseCache
{
    static
    class CacheByteArrayInputStream
	extends ByteArrayInputStream
    {
	public void close() {
	    buf = null;
	}
	
	CacheByteArrayInputStream( MemoryResponseCache owner,
				   byte [] buffer,
				   int length )
	{
	    super( buffer );
	    this.owner = owner;
	    // count is set because the shared array may be larger than the data: 100 bytes written
	    // into the default 2048-byte buffer read back as 100 bytes.
	    this.count = length;
	}

	final MemoryResponseCache owner;
    }
    
    static
    class CacheByteArrayOutputStream
	extends ByteArrayOutputStream
    {
	CacheByteArrayOutputStream( MemoryResponseCache owner ) {
	    this.owner = owner;
	}
	
	CacheByteArrayOutputStream( MemoryResponseCache owner, int size ) {
	    super( size );
	    this.owner = owner;
	}
	
	/**
	 * Returns the internal array uncopied; only the first size() bytes are data.
	 */
	byte [] getBytes() {
	    return buf;
	}
	
	final MemoryResponseCache owner;
    }

    public InputStream getInputStream()
	throws IOException
    {
	InputStream in = new CacheByteArrayInputStream( this,
							out_.getBytes(),
							out_.size() );
	out_ = null;
	return in;
    }
    
    MemoryResponseCache( int size ) {
	out_ = new CacheByteArrayOutputStream( this, size );
    }

    MemoryResponseCache() {
	this(2048);
    }

    public void write( byte [] response,
		       int offset,
		       int bytes_read )
    {
	out_.write( response, offset, bytes_read );
    }

    private CacheByteArrayOutputStream out_;
}
