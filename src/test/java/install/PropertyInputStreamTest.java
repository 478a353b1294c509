/*
 * Checks that PropertyInputStream gives Properties.load bytes from a stream in a stated charset,
 * and how its read(byte[], int, int) fills a buffer.
 */
package install;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

public class PropertyInputStreamTest {

    @Test
    public void propertiesLoadThroughTheStreamInItsEncoding() throws Exception {
        // é is a single non-ASCII byte in ISO-8859-1, so reading it back intact shows that the
        // charset is honoured.
        byte[] text = "name=Caf\u00e9\nsize = 12\n".getBytes("ISO-8859-1");
        Properties props = new Properties();
        PropertyInputStream in = new PropertyInputStream(new ByteArrayInputStream(text), "ISO-8859-1");
        props.load(in);
        in.close();

        assertEquals("Caf\u00e9", props.getProperty("name"));
        assertEquals("12", props.getProperty("size"));
    }

    @Test
    public void aReadCountsTheCopiedBytesZeroesTheRestAndKeepsWhatDoesNotFit() throws Exception {
        PropertyInputStream in = new PropertyInputStream(new ByteArrayInputStream("abc".getBytes("UTF-8")), "UTF-8");
        byte[] buffer = "xxxxxx".getBytes("UTF-8");

        assertEquals(3, in.read(buffer, 1, 5));
        // Offsets 4 and 5 end up as zeros, not the original 'x', and offset 0 is untouched.
        assertEquals("xabc\0\0", new String(buffer, "UTF-8"));
        assertEquals(-1, in.read(buffer));

        // four characters that encode to five bytes: the fifth comes with the next read
        in = new PropertyInputStream(new ByteArrayInputStream("Caf\u00e9".getBytes("UTF-8")), "UTF-8");
        assertEquals(4, in.read(buffer, 0, 4));
        assertEquals(1, in.read(buffer, 0, 4));
        // 0xA9 is the second of the two UTF-8 bytes of é, held back because the first read could
        // take only four bytes.
        assertEquals((byte) 0xA9, buffer[0]);
        assertEquals(-1, in.read(buffer));
    }
}
