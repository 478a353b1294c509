package net.jalvovia.wininet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
   <p>
   Cache HTTP response headers and data in a temporary file.
   </p>
*/
final class FileResponseCache implements ResponseCache {

    static final String EXT = ".frc";
    private static final String TMP = "temp";

    /**
     * Double-checked lazy switch from writing to reading. The first call closes the writer and
     * opens the reader, and later calls return that same reader.
     */
    public InputStream getInputStream() throws IOException {
        if (in_ != null) return in_;
        synchronized (this) {
            if (in_ != null) return in_;
            // The writer must be closed before the reader opens. Any write() after this goes to a
            // closed stream.
            out_.close();
            in_ = new BufferedInputStream(new TmpFileInputStream(this, cache_file_));
            return in_;
        }
    }

    FileResponseCache(int size) throws IOException {

        File tmp = new File(System.getProperty("symposium.home"), TMP);
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

        // The FileResponseCache constructor creates a temporary file
        // in the 'symposium.home/temp' directory.  It deletes any preexisting
        // .frc files in this directory at class-load-time.
        //
        // Question:  Does not deleting the files in the constructor
        // introduce any potential race-condition problems?
        //
        synchronized (lock) {
            // Names run 1.frc, 2.frc and so on from a shared counter, and the lock keeps two
            // caches from getting the same name. The counter restarts at 1 on every class load,
            // which is why leftover .frc files are deleted at load.
            cache_file_ = new File(tmp, Integer.toString(next_file_name_++)+EXT);
        }
        // A leftover file is only logged. FileOutputStream then truncates it and reuses it.
        if (cache_file_.exists()) {
            Log.warning("Found existing file "+cache_file_, this);
        }
        out_ = new FileOutputStream(cache_file_);
        size_ = size;
    }

    public void write(byte[] data, int offset, int len) 
	throws IOException {

        // Questions:
        //
        // Is the temporary file deleted when the FileResponseCache
        // is garbage collected?
        //
        // Will (apparently) successful calls (without IOException)
        // to write() always supply the specified number of bytes to
        // the file-system (see 'Disk Full' question)?
        //
        // What will happen when the disk is full?
        //

	out_.write(data, offset, len);
    }


    /**
       Delegate to superclass FileInputStream, ensure temporary file
       is deleted when stream is closed or GC'd.
      */
    static class TmpFileInputStream extends FileInputStream {

	private File tmp_file_;

	TmpFileInputStream(FileResponseCache owner, File tmp_file) throws IOException {
	    super(tmp_file);
	    tmp_file_ = tmp_file;
	}

	public void close() throws IOException {
	    try {
		super.close();
	    }
	    finally {
		// Deleting in finally removes the file even when close() throws.
		if (tmp_file_.exists()) {
		    tmp_file_.delete();
		}
	    }
	}

	/**
	 * Deletes the file for a stream that was dropped without close().
	 */
	public void finalize() {
	    if (tmp_file_.exists()) {
		tmp_file_.delete();
	    }
	}
    }

    private OutputStream out_;
    private InputStream  in_;
    private File cache_file_;   
    private int size_;

    // Counter for temporary file names, guarded by 'lock'.
    //
    private static int next_file_name_;
    private static Object lock;
    static {
	        
	File tmp_dir = new File(System.getProperty("symposium.home"), TMP);
	if (tmp_dir.exists()) {
	    String[] names = tmp_dir.list(new FilenameFilter() {
		public boolean accept(File dir, String name) {
		    return name.endsWith(EXT);
		}
	    });
	    for (int i = 0; i < names.length; ++i) {
		File file = new File(tmp_dir, names[i]);
		if (!file.delete()) {
		    Log.warning("FileResponseCache: Failed to delete "+file, null);
		}
	    }
	}
	// The first cache file is "1.frc".
	next_file_name_ = 1;
	lock = new Object();
    }
}
