/*
 * Checks the reference counts that SharedFileManager keeps in properties/sharedfiles.properties.
 * It covers converting an old serialized sharedfiles.db, counting up and down with the file
 * deleted at zero, and removing an entry. The tests share one home.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class SharedFileManagerTest {
    private static File home;

    @BeforeClass
    public static void layOut() throws Exception {
        home = Home.use(Home.create());
    }

    /**
     * Loads the saved counts fresh from disk on each call, so every assertion sees the latest
     * save.
     */
    private static Properties saved() throws Exception {
        Properties table = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "properties/sharedfiles.properties"));
        table.load(in);
        in.close();
        return table;
    }

    @Test
    public void anOldDatabaseIsConvertedAndDeleted() throws Exception {
        File db = new File(home, "properties/sharedfiles.db");
        db.getParentFile().mkdirs();
        Hashtable old = new Hashtable();
        // Keys are paths with '|' in place of ':', and counts are strings.
        old.put("c|/app/old.dll", "3");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(db));
        out.writeObject(old);
        out.close();

        // Constructing and saving is enough to convert the old database and delete it.
        new SharedFileManager().save();

        assertFalse(db.exists());
        assertEquals("3", saved().getProperty("c|/app/old.dll"));
        // Only the converted entry is present.
        assertEquals(1, saved().size());
    }

    @Test
    public void countsGoUpAndDownAndTheFileGoesAtZero() throws Exception {
        File file = new File(home, "shared.dll");
        Home.write(file, "x");
        SharedFileManager manager = new SharedFileManager();

        manager.increment(file.getPath());
        manager.increment(file.getPath());
        manager.decrement(file.getPath());
        assertTrue(file.exists());
        // The second decrement brings the count from 2 to 0, which deletes the file.
        manager.decrement(file.getPath());
        assertFalse(file.exists());

        // a file the database doesn't count is deleted at once
        Home.write(file, "x");
        manager.decrement(file.getPath());
        assertFalse(file.exists());

        Home.write(file, "x");
        manager.increment(file.getPath());
        // remove drops the entry but leaves the file on disk.
        manager.remove(file.getPath());
        manager.save();
        assertTrue(file.exists());
        assertFalse(saved().toString().contains("shared.dll"));
    }
}
