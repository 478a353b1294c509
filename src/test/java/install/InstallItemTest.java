/*
 * Runs InstallItem in this JVM through install, verify, upgradeUninstall, upgradeInstall and
 * uninstall on package archives written into one home shared by the class. Results are checked
 * through the extracted files under shared, the reference counts in
 * properties/sharedfiles.properties, and the registry and environment values that SystemTools
 * reads back. The count helper saves SharedFileManager before reading the table, so it sees the
 * counts still held in memory.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstallItemTest {
    private static File home;
    private static File shared;

    @BeforeClass
    public static void layOut() throws Exception {
        // Home.use points symposium.home and the registry file at this home, so the in-process
        // code works on it.
        home = Home.use(Home.create());
        shared = new File(home, "shared");
    }

    private static File newPackage() throws Exception {
        // Both packages carry common/shared.txt, so installing both makes that file shared by two.
        return Home.archive(new File(home, "lib/newpkg.jar"), "version=2\ninstall=true\nreboot=true\n",
                            new Class[] { install.packages.newpkg.CustomInstaller.class },
                            "newpkg.txt", "new", "common/shared.txt", "shared");
    }

    private static File oldPackage() throws Exception {
        return Home.archive(new File(home, "lib/oldpkg.jar"), "version=1\ninstall=true\nclasspathpermanent=true\n",
                            new Class[] { COM.garmelix.install.packages.oldpkg.CustomInstaller.class },
                            "oldpkg.txt", "old", "common/shared.txt", "shared");
    }

    /** The reference count that sharedfiles.properties holds for a file, or null. */
    private static String count(File file) throws Exception {
        // Saving first puts the in-memory counts into the file read below.
        SharedFileManager.getInstance().save();
        Properties table = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "properties/sharedfiles.properties"));
        table.load(in);
        in.close();
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // Keys are compared with their "\0" characters removed, against the lowercased path;
            // e.g. ".../Shared/X.txt" matches a key ".../shared/x.txt".
            if (key.replace("\0", "").equals(file.getPath().toLowerCase()))
                return table.getProperty(key);
        }
        // No matching key means the file is no longer counted.
        return null;
    }

    @Test
    public void newStyleInstallerRunsInEveryMode() throws Exception {
        InstallItem item = new InstallItem(newPackage());
        File extracted = new File(shared, "newpkg.txt");
        File single = new File(home, "single/newpkg.txt");

        item.install();
        assertEquals("new", Home.read(extracted));
        assertEquals("1", count(extracted));
        // The installer also places a copy under single, counted on its own.
        assertEquals("1", count(single));
        // package.properties and the installer's class folder are not extracted with the content.
        assertFalse(new File(shared, "package.properties").exists());
        assertFalse(new File(shared, "install").exists());
        // A new-style package adds only its own archive to the class path.
        assertEquals(new File(home, "lib/newpkg.jar").getPath(), item.getClassPathAddition());
        assertTrue(item.rebootRequired());
        assertTrue(item.verify());

        item.upgradeUninstall();
        assertFalse(extracted.exists());
        assertFalse(single.exists());
        assertNull(count(extracted));
        // After upgradeUninstall, verify reports the package as missing.
        assertFalse(item.verify());

        item.upgradeInstall();
        assertTrue(extracted.exists());
        item.uninstall();
        assertFalse(extracted.exists());
    }

    @Test
    public void oldStyleInstallerRunsInEveryMode() throws Exception {
        InstallItem item = new InstallItem(oldPackage());
        File extracted = new File(shared, "oldpkg.txt");

        item.install();
        assertEquals("old", Home.read(extracted));
        assertEquals("1", count(extracted));
        assertFalse(new File(shared, "COM").exists());
        assertEquals(shared.getPath(), SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\OldPkg", "Home"));
        // The environment value reads back with a trailing "\0".
        assertEquals(shared.getPath() + "\0", SystemTools.getEnvironmentVariable("OLDPKG_HOME"));
        // the installer's class path, then the archive itself, which is made permanent
        assertEquals(new File(home, "lib/oldpkg.jar").getPath() + File.pathSeparator + shared.getPath(),
                     item.getClassPathAddition());

        extracted.delete();
        // Old-style verify restores the deleted file and reports success.
        assertTrue(item.verify());
        assertTrue(extracted.exists());

        item.upgradeUninstall();
        assertFalse(extracted.exists());
        // The deleted registry value reads back as an empty string.
        assertEquals("", SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\OldPkg", "Home"));
        item.upgradeInstall();
        assertTrue(extracted.exists());
        item.uninstall();
        assertFalse(extracted.exists());
    }

    /** The packages' archives have no entries for their folders. */
    @Test
    public void aFileOfTwoPackagesStaysUntilTheLastIsUninstalled() throws Exception {
        // Archives with no folder entries, so common/ must be made without one.
        InstallItem newItem = new InstallItem(Home.withoutFolderEntries(newPackage()));
        InstallItem oldItem = new InstallItem(Home.withoutFolderEntries(oldPackage()));
        File common = new File(shared, "common/shared.txt");

        newItem.install();
        oldItem.install();
        // Each install adds one reference to the shared file.
        assertEquals("2", count(common));

        newItem.uninstall();
        // One package still holds the file, so it stays on disk.
        assertEquals("1", count(common));
        assertTrue(common.exists());

        oldItem.uninstall();
        assertNull(count(common));
        // The last reference gone, the file is deleted and its count removed.
        assertFalse(common.exists());
        // the emptied folders go with it
        assertFalse(shared.exists());

        // the old style makes the folders too
        oldItem.install();
        // The old-style install recreates shared/common even with no folder entries.
        assertTrue(common.exists());
        oldItem.uninstall();
    }
}
