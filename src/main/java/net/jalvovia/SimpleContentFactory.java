package net.jalvovia;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.util.Hashtable;

/**
 * This factory produces ContentHandlers by mapping the Content-Type
 * directly to a class name.  A cache is checked for the ContentHandler
 * and if found it is returned, otherwise an attempt is made to instantiate
 * the mapped class.
 *
 * If the mapping indicates a class name that cannot be instantiated
 * successfully, then the <i>SimpleStringHandler</i> is returned.
 */
class SimpleContentFactory implements ContentHandlerFactory {
    Hashtable handlers = new Hashtable();

    private static ContentHandler defaultHandler = new SimpleStringHandler();

    public ContentHandler createContentHandler(String mimeType) {
	if (mimeType == null) {
	    return defaultHandler;
        }
	ContentHandler ch;
	ch = (ContentHandler)handlers.get(mimeType);
	if (ch != null)
	    return ch;

	String name = mapContentTypeToClassName(mimeType);
	try {
	    Class handlerClass = Class.forName(name, false,
		    SimpleContentFactory.class.getClassLoader());
	    if (ContentHandler.class.isAssignableFrom(handlerClass)) {
		ch = (ContentHandler)handlerClass.newInstance();
	    } else {
		ch = defaultHandler;
	    }
	} catch (Exception e) {
	    ch = defaultHandler;
	}
	handlers.put(mimeType, ch);
	return ch;
    }

    /**
     * Converts all slash's to dots and all other non-digit/letter
     * characters to underscores.
     */
    private String mapContentTypeToClassName(String contentType) {
	int sz = contentType.length();
	char mapped[] = new char[sz];
	contentType.getChars(0, sz, mapped, 0);

	for (int i = 0; i < sz; i++) {
	    char ch = mapped[i];
	    if (ch == '/') {
	        mapped[i] = '.';
	    } else if (!Character.isLetterOrDigit(ch)) {
	        mapped[i] = '_';
	    }
	}
	return new String(mapped);
    }
}
