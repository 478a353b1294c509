package net.jalvovia.wininet;

import java.io.UnsupportedEncodingException;

/**
   <p>
   Class for accessing win32 FileVersion information.
   See msdn for documentation of this structure.
   </p>
*/
final class FileVersion 
{

    static {
	// getFileVersion is native, in the library that JNIWinInetAdapter may have loaded already
	// from the home's bin; else it is looked for on the library path. If it is in neither,
	// getFileVersion fails with UnsatisfiedLinkError.
	try {
	    System.loadLibrary("CtraInet");
	} catch (UnsatisfiedLinkError loaded_by_path) {
	}
    }

    short	group1;
    short	group2;
    short	group3;
    short	group4;

    public String toString() {
	return group1+"."+group2+"."+group3+"."+group4;
    }

    /**
       Create structure.
    */
    FileVersion(String filename) 
    throws UnsupportedEncodingException {
	short[] g = new short[4];
	// The name is passed as bytes in the platform encoding. For example, groups {6,0,2900,2180}
	// print as "6.0.2900.2180".
	getFileVersion(filename.getBytes(System.getProperty("file.encoding")), g);
	group1 = g[0];
	group2 = g[1];
	group3 = g[2];
	group4 = g[3];
    }

    /**
       Fill r_groups with file version data from filename.
    */
    private static native void getFileVersion(byte[] filename, short[] r_groups);
}
