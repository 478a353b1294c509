package utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Collator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public final class PropertiesUtils {
	/**
	 * Keeps each localised entry whose key is absent from coreProperties or whose value differs
	 * there, and leaves out keys found only in core; core {a=1, b=2} with localised {a=1, b=3,
	 * c=4} gives {b=3, c=4}.
	 */
	public static Properties getDifferences (Properties coreProperties,
		Properties localisedProperties) throws Exception {
		Properties differences = new Properties ();
		Enumeration keyEnumeration = localisedProperties.keys ();
		while (keyEnumeration.hasMoreElements ()) {
			String key = (String) keyEnumeration.nextElement ();
			String localisedValue = localisedProperties.getProperty (key);
			String coreValue = coreProperties.getProperty (key);
			if ((coreValue == null) || (!localisedValue.equals (coreValue))) {
				differences.put (key, localisedValue);
			}
		}
		return differences;
	}
	/**
	 * Sorts iorStrings[p..r] inclusive in place; partition returns q with p <= q < r, so both
	 * halves shrink and the recursion ends.
	 */
	private static void quicksort (Collator collator, String[] iorStrings,
		int p, int r) {
		if (p < r) {
			int q = partition(collator, iorStrings, p, r);
			quicksort(collator, iorStrings, p, q);
			quicksort(collator, iorStrings, q + 1, r);
		}
	}
	public static Properties loadProperties (InputStream in) throws IOException {
		return loadProperties (in, System.getProperty ("file.encoding", "UTF8"));
	}
	/**
	 * Skips empty lines, lines starting with '#' and lines without '='; the key is the text before
	 * the first '=', trimmed, and the value is the rest, untrimmed and unescaped, with a repeated
	 * key keeping its last value.
	 */
	public static Properties loadProperties (InputStream in, String encoding) throws IOException {
		Properties props = new Properties ();
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		int state0 = 0;
		int state1 = 1;
		int state2 = 2;
		try {
			reader = new InputStreamReader (in, encoding);
			bufferedReader = new BufferedReader (reader);
			char[] unicodeBuffer = new char[6];
			int bufCnt = 0;
			String s;
			while ((s = bufferedReader.readLine ()) != null) {
				if ((s.length () > 0) && (s.charAt (0) != '#')) {
					int equalsIndex = s.indexOf ((int) '=');
					if (equalsIndex > -1) {
						int state = state0;
						String key = s.substring (0, equalsIndex);
						String val = s.substring (equalsIndex + 1);
						int valLength = val.length ();
						StringBuffer buf = new StringBuffer ();
						for (int xx = 0; xx < valLength; xx++) {
							char ch = val.charAt (xx);
							switch (state) {
								case 0: // normal
									if (ch == '\\') {
										state = state1;
										bufCnt = 0;
										unicodeBuffer[bufCnt++] = ch;
									}
									else {
										buf.append (ch);
									}
									break;
								case 1: // escape
									switch (ch) {
										case '\\':
											buf.append ('\\');
											state = state0;
											break;
										case 'n':
											state = state0;
											buf.append ('\n');
											break;
										case 'r':
											state = state0;
											buf.append ('\r');
											break;
										case 't':
											state = state0;
											buf.append ('\t');
											break;
										case 'u':
											state = state2;
											unicodeBuffer[bufCnt++] = ch;
											break;

										// Any other escaped character loses its backslash: bufCnt
										// is 1 here, so the first append adds nothing and \x
										// becomes x.
										default:
											state = state0;
											buf.append (new String (unicodeBuffer, 0, bufCnt - 1));
											buf.append (ch);
											break;
									}
									break;

								case 2: // unicode
									unicodeBuffer[bufCnt++] = ch;

									if (bufCnt == 6) {
										state = state0;

										try {
											buf.append ((char) Integer.parseInt (new String (
												unicodeBuffer, 2, 4), 16));
										}

										catch (NumberFormatException exc) {
											buf.append (new String (unicodeBuffer, 0, bufCnt));
										}
									}

									break;
							}
						}

						if (state != state0) {
							buf.append (new String (unicodeBuffer, 0, bufCnt));
						}

						props.put (key.trim (), buf.toString ());
					}
				}
			}
		}

		catch (IOException exc) {
			throw (exc);
		}

		finally {
			// Closing the readers also closes in; close errors are ignored so they cannot hide the
			// result or an earlier exception.
			if (bufferedReader != null) {
				try {
					bufferedReader.close ();
				}

				catch (IOException exc) {
				}
			}

			if (reader != null) {
				try {
					reader.close ();
				}

				catch (IOException exc) {
				}
			}
		}

		return (props);
	}
	/**
	 * Entries from overrider are put last, so on a shared key the value from overrider is kept.
	 * Any exception stops the copying silently and returns what was copied so far.
	 */
	public static Properties mergeProperties (Properties orig, Properties overrider) {
		Properties props = new Properties ();
		try {
			Enumeration keyEnumeration = orig.keys ();
			while (keyEnumeration.hasMoreElements ()) {
				String key = (String) keyEnumeration.nextElement ();
				props.put (key, orig.getProperty (key));
			}
			keyEnumeration = overrider.keys ();
			while (keyEnumeration.hasMoreElements ()) {
				String key = (String) keyEnumeration.nextElement ();
				props.put (key, overrider.getProperty (key));
			}
		}
		catch (Exception exc) {
		}
		return (props);
	}
	/**
	 * Orders by the default locale's Collator, not by char codes; an empty array gives r = -1 and
	 * is left alone.
	 */
	public static void sortStringArray (String[] iorStrings) {
		quicksort (Collator.getInstance (), iorStrings, 0, iorStrings.length - 1);
	}
	/**
	 * Escapes the four characters that loadProperties decodes back; a null value becomes the empty
	 * string.
	 */
	public static String encodePropertyValue (String originalValue, boolean unicodeEscape) {
		if (originalValue == null) {
			return "";
		}
		StringBuffer newValue = new StringBuffer ();
		for (int xx = 0; xx < originalValue.length (); xx++) {
			char ch = originalValue.charAt (xx);
			switch (ch) {
				case '\\':
					newValue.append ("\\\\");
					break;
				case '\n':
					newValue.append ("\\n");
					break;
				case '\t':
					newValue.append ("\\t");
					break;
				case '\r':
					newValue.append ("\\r");
					break;
				default:
					if (unicodeEscape && (ch > 127)) {
						newValue.append ("\\u");
						int high = Math.abs (ch);
						newValue.append (Integer.toHexString (high / 4096));
						int mid = (high & 0xFFF);
						newValue.append (Integer.toHexString (mid / 256));
						int low = (mid & 0xFF);
						newValue.append (Integer.toHexString (low / 16));
						newValue.append (Integer.toHexString (low & 0x0F));
					}
					else {
						newValue.append (ch);
					}
					break;
			}
		}
		return (newValue.toString ());
	}
	public static String encodePropertyValue (String originalValue) {
		return (encodePropertyValue (originalValue, true));
	}
	public static void saveProperties (Properties props, String filename) throws IOException {
		saveProperties (props, filename, null);
	}
	public static void saveProperties (Properties props, String filename, String header) throws IOException {
		// A null or empty filename writes to System.out, which is flushed and left open. Otherwise
		// the file is created or truncated.
		OutputStream out = new FilterOutputStream (System.out) {
			public void close () throws IOException {
				flush ();
			}
		};
		if ((filename != null) && (filename.length () != 0)) {
			File file = new File (filename);
			out = new FileOutputStream (file);
		}
		saveProperties (props, out, header);
	}
	public static void saveProperties (Properties props, OutputStream out, String header) throws IOException {
		saveProperties (props, out, System.getProperty ("file.encoding", "UTF8"), header);
	}
	/**
	 * Writes an optional three-line header, a comment line with the current date, then key=value
	 * lines in collator order; keys are trimmed and those left empty skipped, but each value is
	 * still read under its untrimmed key.
	 */
	public static void saveProperties (Properties props, OutputStream out, String encoding, String header) throws IOException {
		OutputStreamWriter writer = null;
		FilterOutputStream stream = null;
		PrintWriter printWriter = null;
		try {
			stream = new BufferedOutputStream (out);
			writer = new OutputStreamWriter (stream, encoding);
			printWriter = new PrintWriter (writer);
			Vector v = new Vector ();
			Enumeration enumKeys = props.keys ();
			while (enumKeys.hasMoreElements ()) {
				v.addElement (enumKeys.nextElement ());
			}
			String[] keys = new String[v.size ()];
			for (int xx = 0; xx < keys.length; xx++) {
				keys[xx] = (String) v.elementAt (xx);
			}
			sortStringArray (keys);
			if (header != null) {
				printWriter.println ("#");
				printWriter.println ("# " + header);
				printWriter.println ("#");
			}
			printWriter.println ("# " + new Date ().toString ());
			for (int xx = 0; xx < keys.length; xx++) {
				String key = keys[xx].trim ();
				if (key.length () > 0) {
					String value = props.getProperty (keys[xx]);
					// Characters above 127 are written as they are in the chosen encoding.
					String newValue = encodePropertyValue (value, false);
					printWriter.println (key + "=" + newValue);
				}
			}
			// PrintWriter keeps write errors to itself; a failed write is not a saved file.
			if (printWriter.checkError ()) {
				throw new IOException ("The properties could not be written.");
			}
		}
		finally {
			// Closing the PrintWriter closes the whole chain down to out; the later closes still
			// run if building the chain stopped part way.
			if (printWriter != null) {
				printWriter.close ();
			}
			if (writer != null) {
				try {
					writer.close ();
				}
				catch (IOException exc) {
				}
			}
			if (stream != null) {
				try {
					stream.close ();
				}
				catch (IOException exc) {
				}
			}
		}
	}
	private static int partition (Collator collator, String[] iorStrings,
		int p, int r) {
		// Pivots on the first element; for c, a, b both scans first stop with j at b and i at c,
		// which swap to b, a, c, then j stops at 1 and i at 2, so 1 is returned.
		String x = iorStrings[p];
		int i = p - 1;
		int j = r + 1;
		while (true) {
			int comparison = 0;
			while ((comparison = collator.compare (iorStrings[--j], x)) > 0) {
			}
			while ((comparison = collator.compare (iorStrings[++i], x)) < 0) {
			}
			if (i < j) {
				String swap = iorStrings[i];
				iorStrings[i] = iorStrings[j];
				iorStrings[j] = swap;
			}
			else {
				return (j);
			}
		}
	}
}
