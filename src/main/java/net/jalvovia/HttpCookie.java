/*
 * Holds one cookie parsed from a Set-Cookie value or a saved line: name and value, expiry, domain,
 * path and secure flag, with domain and path defaulting from the request URL. matches decides
 * whether the cookie is sent to a URL. equals and compare give the identity and specificity order
 * that the cookie manager keeps its list by, and expired decides when the cookie is dropped.
 * getCompleteString writes the same attributes in the form the constructor parses back.
 */
package net.jalvovia;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

final class HttpCookie {
    /**
     * Counts occurrences of c, e.g. count("a.b.c", '.') is 2.
     */
    private static int count(String s, char c) {
	int retval = 0;
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    if (s.charAt(i) == c)
		retval++;
	}
	return retval;
    }
    
    /* name->value. */
    private String name;
    private String value;

    /* Full date specification */
    private Date expirationDate;

    private String domain;
    private String path;

    private boolean secure;

    boolean matches(URL url) {
	String host = url.getHost().toLowerCase();
	String file = url.getFile();
	int dots = 3;
	if (host.endsWith("com") ||
	    host.endsWith("gov") ||
	    host.endsWith("edu") ||
	    host.endsWith("net") ||
	    host.endsWith("mil") ||
	    host.endsWith("org") ||
	    host.endsWith("int")) {
	    dots = 2;
	}
	// The dots are those of the cookie's domain, which a host's own cookie needs none of.
	if ((host.equals(domain) || dots <= count(domain, '.')) &&
	    host.endsWith(domain) &&
	    file.startsWith(path)) {
	    return true;
	}
	return false;
    }

    /**
     * Parses an HTTP specification of a date.
     * @return The date, or null if the string couldn't be parsed.
     */
    private static Date parseDate(String dateString) {
	// state numbers the tokens: 0 optional weekday, 1 day, 2 month, 3 year, 4 to 6 hours, minutes
	// and seconds, 7 zone. Splitting on space, comma, colon and hyphen gives the same order for
	// the dd-Mon-yy and dd Mon yyyy forms.
	int state = -1;
	StringTokenizer toker = new StringTokenizer(dateString, " ,:-");

	int secs = 0;
	int min = 0, hours = 0;
	int day = 0, month = 0, year = 0;
	String tmz = null;
	try{
	    while (toker.hasMoreTokens()) {
		state++;
		String token = toker.nextToken();
		switch (state) {
		case 0:
		    // optional weekday; a number here is already the day
		    try {
			// A numeric first token is the day, so state skips case 1 and the next token is read
			// as the month.
			day = Integer.parseInt(token);
			state++;
		    }catch(NumberFormatException ex){
		    }
		    continue;
		case 1:
		    // day
		    day = Integer.parseInt(token);
		    continue;
		// A name not in this list leaves month at 0, January.
		case 2:
		    // month
		    if (token.equalsIgnoreCase("jan")) {
			month = 0;
		    }else if (token.equalsIgnoreCase("feb")){
			month = 1;
		    }else if (token.equalsIgnoreCase("mar")){
			month = 2;
		    }else if (token.equalsIgnoreCase("apr")){
			month = 3;
		    }else if (token.equalsIgnoreCase("may")) {
			month = 4;
		    }else if (token.equalsIgnoreCase("jun")) {
			month = 5;
		    }else if (token.equalsIgnoreCase("jul")) {
			month = 6;
		    }else if (token.equalsIgnoreCase("aug")) {
			month = 7;
		    }else if (token.equalsIgnoreCase("sep")) {
			month = 8;
		    }else if (token.equalsIgnoreCase("oct")) {
			month = 9;
		    }else if (token.equalsIgnoreCase("nov")) {
			month = 10;
		    }else if (token.equalsIgnoreCase("dec")){
			month = 11;
		    }
		    continue;
		case 3:
		    // year
		    year = Integer.parseInt(token);
		    // Two-digit years 70 to 99 become 1970 to 1999 and lower values 2000 onward, e.g. 5
		    // gives 2005; four-digit years pass unchanged.
		    if (year >= 70 && year < 100) {
			year += 1900;
		    }else if (year < 100) {
			year += 2000;
		    }
		    continue;
		case 4:
		    // hours
		    hours = Integer.parseInt(token);
		    continue;
		case 5:{
		    // minutes
		    min = Integer.parseInt(token);
		    continue;
		}
		case 6:{
		    // seconds
		    secs = Integer.parseInt(token);
		    continue;
		}
		case 7:{
		    // timezone
		    tmz = token;
		    continue;
		}
		// Tokens past the eighth are ignored.
		default:
		    // junk
		}
	    }

	    /* Construct a temporal calendar and set values to it. */
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tmz));
	    cal.set(year, month, day, hours, min, secs);

	    return cal.getTime();
	}catch(Exception e){
	    return null;
	}
    }

    public String toString() {
	return name + "=" + value;
    }

    /**
     * Creates a cookie from an http string.
     */
    HttpCookie(String cookie, URL url) {
	// The first attribute with an '=' becomes name and value. Later keys are matched ignoring
	// case, a bare secure sets the flag, and other tokens without '=' are skipped. E.g. "id=42;
	// Path=/app/; secure" gives name id, value 42, path /app/ and secure true.
	boolean firstEntry = true;
	StringTokenizer tokenizer = new StringTokenizer(cookie, ";");
	String key = null, val = null;
	domain = null;
	path = null;
	while(tokenizer.hasMoreTokens()) {
	    String token = tokenizer.nextToken().trim();
	    int loc = token.indexOf('=');
	    if (loc > -1) {
		key = token.substring(0, loc);
		val = token.substring(loc+1);
	    }else{
		if (!token.equalsIgnoreCase("secure")) {
		    continue;
		}
		secure = true;
	    }
	    
	    if (firstEntry) {
		name = key;
		value = val;
		firstEntry = false;
	    }else if (key.equalsIgnoreCase("expires")) {
		expirationDate = parseDate(val);
	    }else if (key.equalsIgnoreCase("domain")){
		domain = val;
	    }else if (key.equalsIgnoreCase("path")) {
		path = val;
	    }
        }
	// Without a domain attribute the domain is the request host itself, with no leading dot. With
	// no URL either it is empty, which expired() treats as already expired.
	if (domain == null && url != null) {
	    domain = url.getHost();
	}else if (domain == null) {
	    domain = "";
	}
	if (path == null && url != null) {
	    String file = url.getFile();
	    // Defaults to the directory part of the URL's file: /app/page.html gives /app/.
	    path = file.substring(0, file.lastIndexOf('/')+1);
	}else if (path == null) {
	    path = "";
	}
    }
    
    /**
     * Only lengths are compared: /a/b/ is more specific than /a/.
     */
    private static boolean isMoreSpecific(String path1, String path2) {
	if (path1.length() > path2.length()) {
	    return true;
        }
	return false;
    }

    /**
     * An empty domain or path counts as expired, so such a cookie is neither kept nor sent. A null
     * expiration date, from an absent or unparsable expires attribute, never expires.
     */
    boolean expired() {
	if (domain.equals("") || path.equals("")) {
	    return true;
        }
        Date today = new Date();
        if (expirationDate == null) {
	    return false;
	}
	else if (today.after(expirationDate)) {
	    return true;
	}
	return false;
    }

    /**
     * Identity is domain, name and path only. Value and expiry are ignored, so a newer cookie with
     * the same three replaces the stored one in the manager.
     */
    boolean equals(HttpCookie other) {
	if (other.domain.equals(domain) &&
	    other.name.equals(name) &&
	    other.path.equals(path)) {
	    return true;
        }
	return false;
    }

    int compare(HttpCookie other) {
	if (other.domain.equals(domain) &&
	    other.path.equals(path)) {
	    return 0;
	}else if (!other.domain.equals(domain) &&
		  other.domain.endsWith(domain) ||
		  (other.domain.equals(domain) &&
		   isMoreSpecific(other.path, path))) {
	    return -1;
	}
	return 1;
    }

    String getCompleteString() {
	// Writes the form the constructor reads back: name=value, then EXPIRES with a two-digit GMT
	// year that parseDate maps back, then DOMAIN, PATH and SECURE.
	StringBuffer b = new StringBuffer(name+"="+value);
	if (expirationDate != null) {
	    DateFormat formatter = new
		SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
	    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	    String date = formatter.format(expirationDate);
	    b.append("; EXPIRES="+date);
	}
	b.append("; DOMAIN="+domain + "; PATH=" + path);
	if (secure) {
	    b.append("; SECURE");
	}
	return b.toString();
    }    
}
