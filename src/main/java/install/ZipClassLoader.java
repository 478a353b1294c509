/*
 * Loads classes from .class entries in one zip archive, giving the system class loader the first
 * try. loadClass returns an already-defined class if there is one, then tries findSystemClass, and
 * only when that fails calls loadIt to read and define the class from the archive. loadIt opens
 * and closes the archive on each call and turns any exception, including a missing entry or a
 * truncated read, into ClassNotFoundException.
 */
package install;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 
 *	A ClassLoader which loads from a Zip file.
 */

final class ZipClassLoader extends ClassLoader {
    private String zipFileName;

    ZipClassLoader(String zipFileName) {
	this.zipFileName = zipFileName;
    }

    private Class loadIt(String classname) throws ClassNotFoundException {
	ZipFile zf = null;
	try {
	    // For example, a.b.C is looked up as the entry a/b/C.class.
	    String filename = classname.replace('.', '/') + ".class";

	    zf = new ZipFile(zipFileName);
	    ZipEntry ze = zf.getEntry(filename);
	    InputStream istream = zf.getInputStream(ze);

	    byte[] b = new byte[(int) ze.getSize()];
	    int i, offset;
	    offset = 0;
	    // read may return fewer bytes than asked for, so it loops until the array is full or the
	    // stream ends.
	    while (offset < b.length && 
		   (i = istream.read(b, offset, b.length - offset)) != -1) {
		offset += i;
	    }
	    istream.close();
	    if (offset < b.length) {
		throw new ClassNotFoundException();
	    }
	    return defineClass(classname, b, 0, b.length);
	} catch (Exception e) {
	    throw new ClassNotFoundException();
	} finally {
	    if (zf != null) {
		try {
		    zf.close();
		} catch (IOException ie) {}
	    }
	}
    }

    public synchronized Class loadClass(String classname, boolean resolveIt)
	throws ClassNotFoundException {
	Class result;

	result = findLoadedClass(classname);
	if (result == null) {
	    try {
		return findSystemClass(classname);
	    } catch (ClassNotFoundException e) {
		result = loadIt(classname);
	    }
	}
	if (result != null && resolveIt) {
	    resolveClass(result);
	}	
	return result;
    }
}
