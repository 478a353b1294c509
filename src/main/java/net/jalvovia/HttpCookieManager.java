/*
 * Keeps the process-wide cookie jar returned by getInstance. It is read from
 * properties/cookies.txt under the symposium.home system property when constructed, and written
 * back by saveCookies, which finalize also calls. Cookies live in SortedCookies, ordered so more
 * specific ones come first. addCookie parses and inserts a server's cookie, and getCookies drops
 * expired ones and joins those matching a URL into one Cookie header value; both, with
 * saveCookies, synchronize on the manager.
 */
package net.jalvovia;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Vector;

public final class HttpCookieManager {
    private static HttpCookieManager cookieMgr = null;
    private String fileName;
    private SortedCookies cookies = new SortedCookies();

    final private class SortedCookies {
	private Vector vector;
	SortedCookies() {
	    vector = new Vector();
	}
	int size() {
	    return(vector.size());
	}
	/**
	 * Adds a cookie, keeping more specific cookies ahead of
	 * less specific ones for later retrieval.
	 */
	void addElement(HttpCookie cookie) {
	    boolean placed = false;
	    int size = vector.size();
	    for (int i = 0; i < size; i++) {
		HttpCookie aCookie = (HttpCookie)vector.elementAt(i);
		// The equals test comes before the order test. A cookie with the same name, domain and
		// path replaces the stored one in place, or removes it when the new one has already
		// expired. Otherwise the new cookie goes just before the first stored cookie it is more
		// specific than; e.g. adding path /a/b/ where /a/ is stored puts it ahead of /a/.
		int comp = aCookie.compare(cookie);
		if (cookie.equals(aCookie)) {
		    if (!cookie.expired()) {
			vector.setElementAt(cookie, i);			    
		    }else{
			vector.removeElementAt(i);
		    }
		    placed = true;
		    break;
		}else if (comp < 0){
		    // a cookie goes after those as specific as it is, one of which it may replace
		    if (!cookie.expired()) {
			vector.insertElementAt(cookie, i);
		    }
		    placed = true;
		    break;
		}
	    }
	    // Nothing less specific was found, so the cookie goes at the end.
	    if (!placed && !cookie.expired()) {
		vector.addElement(cookie);
	    }
	}

	HttpCookie elementAt(int idx) {
	    return (HttpCookie)vector.elementAt(idx);
	}

	void removeElementAt(int idx) {
	    vector.removeElementAt(idx);
	}
    }

    /**
     * Adds a cookie to the cookie jar
     */
    public synchronized void addCookie(String cookieString, URL url) {
	HttpCookie cookie = new HttpCookie(cookieString, url);
	cookies.addElement(cookie);
    }

    public HttpCookieManager() {
	readFile();
    }
	
    private void readFile() {
	// The name is set before the existence check so that saveCookies can still create the file
	// later.
	fileName = System.getProperty("symposium.home") 
	    + File.separator + "properties" 
	    + File.separator + "cookies.txt";
	File fileObj = new File(fileName);
	if (!fileObj.exists()) {
	    return;
	}
	FileReader reader = null;
	try {
	    reader = new FileReader(fileObj);
	} catch (java.io.FileNotFoundException ignore ) {
	    return;
	}
	LineNumberReader in = new LineNumberReader(reader);
	String aLine;
	try {
	    while ((aLine = in.readLine()) != null) {
		// Lines are parsed without a URL, so a line lacking DOMAIN or PATH gets an empty value and
		// is dropped as expired.
		HttpCookie cook = new HttpCookie(aLine, null);
		if (!cook.expired()) {
		    cookies.addElement(cook);
		}
	    }
	}catch (java.io.IOException ignore) {
	}
	try {
	    reader.close();
	} catch (IOException ignore) {
	}
    }

    protected void finalize() throws Throwable {
	saveCookies();
    }

    public synchronized void saveCookies() {
	int size = cookies.size();
	// An empty jar returns before the delete, so an existing file keeps its old contents.
	if (size == 0){
	    return;
	}
	File fileObj = new File(fileName);
	// The old file is deleted and rewritten with every unexpired cookie.
	fileObj.delete();
	OutputStreamWriter outStream = null;
	try {
	    outStream = new FileWriter(fileObj);
	} catch (java.io.IOException ignore) {
	    return;
	}
	PrintWriter writer = new PrintWriter(outStream);
	for (int i = 0; i < size; i++) {
	    HttpCookie aCookie = cookies.elementAt(i);
	    // Removing at i shifts the rest down, so i and size are both decremented and the next
	    // cookie is visited at the same index.
	    if (aCookie.expired()) {
		cookies.removeElementAt(i);
		size--;
		i--;
		continue;
	    }
	    writer.println(aCookie.getCompleteString());
	}
	try{
	    outStream.close();
	}catch (IOException ignore) {
	}
    }

    public synchronized String getCookies(URL url) {
	Vector matchingCookies = new Vector();
	int size = cookies.size();
	for (int i = 0; i < size; i++) {
	    HttpCookie aCookie = cookies.elementAt(i);
	    if (aCookie.expired()) {
		cookies.removeElementAt(i);
		size--;
		i--;
	    }else if (aCookie.matches(url)) {
		matchingCookies.addElement(aCookie);
	    }
	}
	StringBuffer buffer = new StringBuffer();
	int mSize = matchingCookies.size();
	for (int i=0; i<mSize; i++) {
	    if (i > 0) {
		buffer.append("; ");
	    }
	    buffer.append(((HttpCookie)matchingCookies.elementAt(i)).
			  toString());
	}
	return buffer.toString();
    }

    /**
     * Creates the shared jar on first use, which reads the cookie file at that point.
     */
    public static synchronized HttpCookieManager getInstance() {
	if(cookieMgr==null) {
	    cookieMgr = new HttpCookieManager();
	}

	return cookieMgr;
    }
}
