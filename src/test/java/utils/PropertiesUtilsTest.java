/*
 * Tests PropertiesUtils: saving and loading in a named charset, saving to System.out when no file
 * name is given, unicode-escape encoding and reading, and merging, diffing and sorting keys.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class PropertiesUtilsTest {

    @Test
    public void savedPropertiesLoadBackInTheirEncodingAndSystemOutStaysOpen() throws Exception {
        Properties props = new Properties();
        // Backslashes, control characters, non-ASCII and '=' in values all need escaping, so the
        // UTF-16 round trip below checks each.
        props.put("path", "C:\\Program Files\\app");
        props.put("lines", "one\ntwo\tthree\r");
        props.put("name", "caf\u00e9 = \u20ac");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PropertiesUtils.saveProperties(props, out, "UTF-16", "header");

        // Loading with the same charset must give back an equal table.
        assertEquals(props, PropertiesUtils.loadProperties(new ByteArrayInputStream(out.toByteArray()), "UTF-16"));

        // without a file name they go to System.out, which stays open
        PrintStream stdout = System.out;
        out.reset();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // A null file name selects System.out, and the println after it must still reach the
            // captured stream, so saving must leave System.out open.
            PropertiesUtils.saveProperties(new Properties(), (String) null);
            System.out.println("after");
        }
        finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString("UTF-8").endsWith("after" + System.lineSeparator()));
    }

    @Test
    public void unicodeEscapesReadBackAsWritten() throws Exception {
        String encoded = PropertiesUtils.encodePropertyValue("\u00e9t\u00e9 \u4e2d\\");
        assertEquals("\\u00e9t\\u00e9 \\u4e2d\\\\", encoded);

        String text = "# comment\nvalue=" + encoded + "\n key =\\x\nno equals sign\n";
        Properties read = PropertiesUtils.loadProperties(new ByteArrayInputStream(text.getBytes("US-ASCII")), "US-ASCII");
        assertEquals("\u00e9t\u00e9 \u4e2d\\", read.getProperty("value"));
        // an unknown escape keeps only the character after the backslash
        assertEquals("x", read.getProperty("key"));
        // Two keys means the comment line and the line without '=' add nothing, while " key =" is
        // trimmed to key.
        assertEquals(2, read.size());
    }

    @Test
    public void mergeTakesTheOverridesAndDifferencesListChangedKeys() throws Exception {
        Properties core = new Properties();
        core.put("a", "1");
        core.put("b", "2");
        core.put("c", "3");
        Properties local = new Properties();
        local.put("a", "1");
        local.put("b", "zwei");
        local.put("d", "4");

        Properties merged = PropertiesUtils.mergeProperties(core, local);
        assertEquals("zwei", merged.getProperty("b"));
        assertEquals("4", merged.getProperty("d"));
        // Merged holds the keys of both tables, with local's value winning: a, b=zwei, c and d
        // make four.
        assertEquals(4, merged.size());

        Properties differences = PropertiesUtils.getDifferences(core, local);
        assertEquals("zwei", differences.getProperty("b"));
        assertEquals("4", differences.getProperty("d"));
        // Differences holds only local keys that are missing from core or differ from it, so a
        // (equal) and c (only in core) are left out.
        assertEquals(2, differences.size());

        String[] keys = { "delta", "Alpha", "charlie", "bravo", "alpha" };
        PropertiesUtils.sortStringArray(keys);
        // Keys sort by letters ignoring case, and among keys equal but for case the lowercase one
        // comes first, since alpha ends before Alpha though it started after it.
        assertArrayEquals(new String[] { "alpha", "Alpha", "bravo", "charlie", "delta" }, keys);
    }
}
