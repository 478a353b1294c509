/*
 * Exercises SystemTools: registry strings and DWORDs, environment variables, copying files and
 * folders, extracting zip entries by date, deleting empty folders, free disk space, a named mutex
 * across processes and lockdown detection. All the tests share one home made in layOut.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SystemToolsTest {
    private static File home;

    @BeforeClass
    public static void layOut() throws Exception {
        home = Home.use(Home.create());
    }

    @Test
    public void registryValuesAreWrittenReadAndDeleted() {
        // A value that is not there reads as "", not null.
        assertEquals("", SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\Test", "Name"));

        // The short root names HKCU and HKLM name the same roots as the long ones.
        SystemTools.writeRegistryString("HKCU", "Software\\Test", "Name", "value");
        SystemTools.writeRegistryDWORD("HKEY_LOCAL_MACHINE", "Software\\Test", "Count", 5);
        assertEquals("value", SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\Test", "Name"));
        assertEquals("5", SystemTools.getRegistryString("HKLM", "Software\\Test", "Count"));
        // The roots are kept apart, so Count written under HKEY_LOCAL_MACHINE is not seen under
        // HKEY_CURRENT_USER.
        assertEquals("", SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\Test", "Count"));

        SystemTools.deleteRegistryValue("HKEY_CURRENT_USER", "Software\\Test", "Name");
        assertEquals("", SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\Test", "Name"));
        assertEquals("5", SystemTools.getRegistryString("HKLM", "Software\\Test", "Count"));
    }

    @Test
    public void environmentVariablesKeepTheirTrailingNul() {
        SystemTools.setEnvironmentVariable("INSTALL_TEST", "on");
        // The value comes back with a trailing '\0', and an unset variable gives "".
        assertEquals("on\0", SystemTools.getEnvironmentVariable("INSTALL_TEST"));
        assertEquals("", SystemTools.getEnvironmentVariable("INSTALL_TEST_UNSET"));
    }

    @Test
    public void filesAndFoldersAreCopied() throws Exception {
        File source = new File(home, "copy/a.txt");
        File dest = new File(home, "copy/b.txt");
        Home.write(source, "one");
        assertTrue(SystemTools.copyFile(source.getPath(), dest.getPath(), true));
        Home.write(source, "two");
        // With true, an existing destination is kept even though the source has changed, and the
        // call returns false.
        assertFalse(SystemTools.copyFile(source.getPath(), dest.getPath(), true));
        assertEquals("one", Home.read(dest));
        // With false, the destination is overwritten.
        assertTrue(SystemTools.copyFile(source.getPath(), dest.getPath(), false));
        assertEquals("two", Home.read(dest));

        Home.write(new File(home, "tree/sub/c.txt"), "three");
        File target = new File(home, "target");
        try {
            // copyDir copies the folder itself into the target, as target/tree/sub/c.txt, and
            // throws IOException when the target does not exist.
            SystemTools.copyDir(new File(home, "tree"), target);
            fail("copied into a missing folder");
        }
        catch (IOException expected) {
        }
        target.mkdirs();
        SystemTools.copyDir(new File(home, "tree"), target);
        assertEquals("three", Home.read(new File(target, "tree/sub/c.txt")));
    }

    @Test
    public void unzipFileReplacesOnlyOlderFilesAndStampsTheEntryTime() throws Exception {
        File zip = new File(home, "files.zip");
        String text = "x".repeat(150000) + "end";
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        ZipEntry entry = new ZipEntry("dir/a.txt");
        entry.setTime(1577836800000L);
        out.putNextEntry(entry);
        out.write(text.getBytes("UTF-8"));
        out.close();
        ZipFile zipFile = new ZipFile(zip);
        // The time is read back from the archive because zip entries store their time less
        // precisely than it was set.
        long entryTime = zipFile.getEntry("dir/a.txt").getTime();
        zipFile.close();
        File extracted = new File(home, "unzipped/a.txt");

        // With false the entry is written whatever the file's date, and the file is stamped with
        // the entry's time.
        assertTrue(SystemTools.unzipFile(zip.getPath(), "dir/a.txt", extracted.getParent(), false));
        assertEquals(text, Home.read(extracted));
        assertEquals(entryTime, extracted.lastModified());

        // Writing the file now makes it newer than the entry, so with true it is kept and the call
        // returns false.
        Home.write(extracted, "newer");
        assertFalse(SystemTools.unzipFile(zip.getPath(), "dir/a.txt", extracted.getParent(), true));
        assertEquals("newer", Home.read(extracted));

        // Ten seconds older than the entry is enough for it to be replaced.
        extracted.setLastModified(entryTime - 10000);
        assertTrue(SystemTools.unzipFile(zip.getPath(), "dir/a.txt", extracted.getParent(), true));
        assertEquals(text, Home.read(extracted));
    }

    @Test
    public void emptyFoldersAreDeletedButNeverTheHome() throws Exception {
        new File(home, "empty/a/b").mkdirs();
        Home.write(new File(home, "empty/c/file.txt"), "kept");

        // Given the home itself, nothing is deleted, not even the empty folders beneath it.
        SystemTools.deleteEmptyDirectories(new File(System.getProperty("symposium.home")));
        assertTrue(new File(home, "empty/a/b").exists());

        SystemTools.deleteEmptyDirectories(new File(home, "empty"));
        // a and b hold nothing and are removed; c is kept because it holds a file.
        assertFalse(new File(home, "empty/a").exists());
        assertTrue(new File(home, "empty/c/file.txt").exists());
    }

    @Test
    public void freeSpaceIsReadOrRefused() throws Exception {
        assertTrue(SystemTools.GetDiskFreeSpace(home.getPath()) > 0);
        try {
            // A folder that does not exist throws rather than returning a size.
            SystemTools.GetDiskFreeSpace(new File(home, "missing").getPath());
            fail("free space of a missing folder");
        }
        catch (Exception expected) {
        }
    }

    @Test
    public void aMutexHeldByAnotherProcessKeepsThisOneWaiting() throws Exception {
        // nanoTime makes the name unique, so runs cannot share a mutex.
        String name = "InstallTest" + System.nanoTime();
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dsymposium.home=" + home, "-cp", System.getProperty("java.class.path"), "install.MutexHolder", name, "1500")
            .redirectErrorStream(true).start();
        // Waiting for "held" makes sure the child holds the mutex before this process asks for it.
        assertEquals("held", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());

        long start = System.currentTimeMillis();
        SystemTools.acquireMutex(name);
        // The child holds the mutex for 1500 ms, so more than 500 ms of waiting shows this process
        // was blocked.
        assertTrue(System.currentTimeMillis() - start > 500);
        assertEquals(0, holder.waitFor());
    }

    @Test
    public void aLockdownInstallIsAHomeThatIsTheTempCentraOneFolder() throws Exception {
        File temp = Files.createTempDirectory("temp").toFile();
        // The old value comes back with its trailing '\0', or as "" when TMPDIR was unset.
        String oldTemp = SystemTools.getEnvironmentVariable("TMPDIR");
        SystemTools.setEnvironmentVariable("TMPDIR", temp.getPath());
        try {
            // A lockdown install needs TMPDIR/CentraOne to resolve to the home, so both a missing
            // folder and a plain folder give false, and a link to the home gives true.
            assertFalse(SystemTools.isLockdownInstall(Reporter.getInstance()));
            new File(temp, "CentraOne").mkdir();
            assertFalse(SystemTools.isLockdownInstall(Reporter.getInstance()));
            new File(temp, "CentraOne").delete();
            Files.createSymbolicLink(new File(temp, "CentraOne").toPath(), home.toPath());
            assertTrue(SystemTools.isLockdownInstall(Reporter.getInstance()));
        }
        finally {
            // Strips the trailing '\0' to restore the old value, or passes null when TMPDIR was
            // unset.
            SystemTools.setEnvironmentVariable("TMPDIR", oldTemp.length() == 0 ? null : oldTemp.substring(0, oldTemp.length() - 1));
        }
    }
}
