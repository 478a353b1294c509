/*
 * Checks Reporter: where message texts come from, how errors and exceptions reach stderr, the log
 * and the last error, which folder the log goes to, and log rotation at 100 KB. Most tests use the
 * one home set up in layOut. Two tests start other homes in separate processes, through Home.run
 * or a ProcessBuilder.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReporterTest {
    private static File home;

    @BeforeClass
    public static void layOut() throws Exception {
        home = Home.use(Home.create());
    }

    @Test
    public void textsComeFromInsideTheInstallerJarUnlessPropertiesHasThem() throws Exception {
        Reporter reporter = new Reporter();
        // {0} in the FILE_NOT_FOUND text is filled with the file name.
        assertEquals("The properties file a.properties was not found.",
                     reporter.formatMessage(Reporter.FILE_NOT_FOUND, new String[] { "a.properties" }));
        // An id with no text gives a fallback sentence that ends in a period.
        assertEquals("No text is available for message id 999.", reporter.formatMessage(999, new String[0]));

        // A new Reporter is made after the file is written, so that message.id.102 from the home
        // overrides the built-in text.
        Home.write(new File(home, "properties/smartclient.properties"), "message.id.102=Missing: {0}\n");
        try {
            assertEquals("Missing: a", new Reporter().formatMessage(102, new String[] { "a" }));
            // With the home's properties file present, the fallback for an unknown id ends without
            // a period, unlike the one at 178.
            assertEquals("No text is available for message id 999", new Reporter().formatMessage(999, new String[0]));
        }
        finally {
            // Deleting it keeps the other tests on the texts inside the installer jar.
            new File(home, "properties/smartclient.properties").delete();
        }
    }

    @Test
    public void errorsGoToStderrAndBecomeTheLastError() throws Exception {
        Reporter reporter = new Reporter();
        // System.err is swapped for a capture and restored in finally, even if reporting throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            reporter.reportError(Reporter.UNABLE_TO_DOWNLOAD_FILE, new String[] { "http://host/a.jar" });
            reporter.reportException(new IllegalStateException("broken"));
        }
        finally {
            System.setErr(err);
        }
        String[] lines = captured.toString().split(System.lineSeparator());
        // Exactly two lines: one for the error and one for the exception.
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(": Unable to download http://host/a.jar."));
        assertEquals(lines[1], reporter.getLastError());
        assertTrue(reporter.getLastError().endsWith(": Unhandled exception: java.lang.IllegalStateException: broken"));

        String log = Home.read(new File(home, "logs/sclog.txt"));
        assertTrue(log.contains(lines[0]));
        assertTrue(log.contains("Exception caught.  Stack trace:\njava.lang.IllegalStateException: broken\n\tat install.ReporterTest"));
    }

    @Test
    public void aLogFolderThatCantBeOpenedGivesWayToTheTempFolder() throws Exception {
        // A plain file named logs is in the place of the log folder.
        File other = Home.create();
        Home.write(new File(other, "logs"), "not a folder");
        assertEquals(0, Home.run(other, "install"));

        // The fallback log is read from the folder beside the home whose name ends in "-tmp".
        String log = Home.read(new File(other + "-tmp", "sclog.txt"));
        assertTrue(log.contains(": Loading " + new File(other, "bin/install.dll")));
        assertTrue(log.contains(": Install mode initiated."));
    }

    @Test
    public void withoutAHomeTheWorkingFolderIsTheHome() throws Exception {
        File other = Home.create();
        // No symposium.home is passed, and the working folder is the new home, so the class-path
        // entry lib/installer.jar and the log are resolved from there.
        Process check = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", "lib/installer.jar", "net.jalvovia.wininet.Log").directory(other).start();

        assertEquals(0, check.waitFor());
        assertTrue(Home.read(new File(other, "logs/sclog.txt")).contains(": Hi There!"));
        // No folder named "null" may be made from a home path that was never set.
        assertFalse(new File(other, "null").exists());
    }

    @Test
    public void aLogPast100KBIsKeptAsTheOldLog() throws Exception {
        File log = new File(home, "logs/sclog.txt");
        File oldLog = new File(home, "logs/oldsclog.txt");
        new Reporter();
        // Exactly 100 KB is not past the limit, so the next Reporter must not rotate it.
        Home.write(log, "x".repeat(100 * 1024));
        new Reporter();
        assertTrue(!oldLog.exists());

        Home.write(log, "x".repeat(100 * 1024 + 1));
        new Reporter().reportStatus(Reporter.INSTALL_MODE_INITIATED);
        // One byte over the limit moves the whole log to oldsclog.txt and starts a new log.
        assertEquals(100 * 1024 + 1, oldLog.length());
        assertTrue(Home.read(log).endsWith(": Install mode initiated." + System.lineSeparator()));
        // Under 200 characters shows that none of the old content is left in the new log.
        assertTrue(log.length() < 200);
    }
}
