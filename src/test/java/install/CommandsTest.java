/*
 * Starts the installer jar in its own process through Home.run, each test on a home it lays out
 * itself, and judges the result by the exit code, the files left in the home, the log in
 * logs/sclog.txt and the console text that Home.run captures in <home>-tmp/output.txt. Tests that
 * start the client wait for the launched.txt it writes with Home.await, because that file is
 * written by another process and may appear after the run has returned.
 */
package install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The program's commands, each started as a user starts it, on a home laid out for the test.
 */
public class CommandsTest {

    /** A home with a new-style package that asks for a reboot and carries the client. */
    private static File homeWithPackage() throws Exception {
        // Every call lays out a new home, so no test sees another test's files, registry or log.
        File home = Home.create();
        // The package asks to be installed and to reboot, and carries its installer, the client
        // class and newpkg.txt holding "new".
        Home.archive(new File(home, "lib/newpkg.jar"), "version=2\ninstall=true\nreboot=true\n",
                     new Class[] { install.packages.newpkg.CustomInstaller.class, COM.garmelix.client.Symposium.class },
                     "newpkg.txt", "new");
        return home;
    }

    private static String log(File home) throws Exception {
        // The whole log is read again on each call, so it holds every line written so far.
        return Home.read(new File(home, "logs/sclog.txt"));
    }

    private static File properties(File home, String text) throws Exception {
        // The file's path is passed as the program's argument by the tests that call this.
        File file = new File(home, "properties/start.properties");
        Home.write(file, text);
        return file;
    }

    @Test
    public void installRunsEveryInstallerAndSavesTheDatabase() throws Exception {
        File home = homeWithPackage();
        assertEquals(0, Home.run(home, "install"));

        assertTrue(new File(home, "shared/newpkg.txt").exists());
        assertTrue(Home.read(new File(home, "properties/sharedfiles.properties")).contains("/shared/newpkg.txt"));
        assertTrue(log(home).contains("Install mode initiated."));
        // The trailing newline proves the logged class path is the package archive alone, with
        // nothing after it.
        assertTrue(log(home).contains(": Class path: " + new File(home, "lib/newpkg.jar") + "\n"));
    }

    @Test
    public void refreshVerifiesThePackagesAgain() throws Exception {
        File home = homeWithPackage();
        // The refresh command logs verify mode and then processes the package's archive.
        assertEquals(0, Home.run(home, "refresh"));

        assertTrue(log(home).contains("Verify mode initiated."));
        assertTrue(log(home).contains("End processing newpkg.jar."));
    }

    @Test
    public void uninstallLeavesOnlyTheInstaller() throws Exception {
        File home = homeWithPackage();
        // A second archive in lib with no classes; uninstall must keep it next to installer.jar.
        Home.archive(new File(home, "lib/installerresources1.jar"), "version=1\n", new Class[0]);
        assertEquals(0, Home.run(home, "install"));
        // A file and an empty folder that install never made, so uninstall is shown to clear
        // components and temp whatever they hold.
        Home.write(new File(home, "components/1_newpkg.jar"), "old");
        new File(home, "temp/empty").mkdirs();

        assertEquals(0, Home.run(home, "uninstall"));

        // Of lib, only the installer's own jars remain; of the home, only bin, jre and lib.
        assertArrayEquals(new String[] { "installer.jar", "installerresources1.jar" }, sorted(new File(home, "lib")));
        assertArrayEquals(new String[] { "bin", "jre", "lib" }, sorted(home));
        assertFalse(Arrays.asList(sorted(new File(home, "bin"))).contains("install.dll"));
    }

    private static String[] sorted(File dir) {
        // File.list gives no fixed order, so the names are sorted before arrays are compared.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void aPropertiesFileStartsTheLaunchClassThroughTheBundledJre() throws Exception {
        File home = homeWithPackage();
        File start = properties(home, "smartclient.launchClass=COM.garmelix.client.Symposium\nsession.locale=fr_FR\n");
        // Home.run feeds this file to the program's standard input.
        Home.write(new File(home + "-tmp", "input.txt"), "y\n");
        assertEquals(0, Home.run(home, start.getPath()));

        // The client's first line is its first argument and its second is its class path.
        String[] launched = Home.await(new File(home, "launched.txt")).split("\n");
        assertEquals(start.getPath(), launched[0]);
        // The test takes ':' as the path separator: the package archive comes first and
        // installer.jar last.
        assertTrue(launched[1].startsWith(new File(home, "lib/newpkg.jar").getPath() + ":"));
        assertTrue(launched[1].endsWith(":" + new File(home, "lib/installer.jar")));
        assertTrue(log(home).contains("Verify mode initiated."));
        assertTrue(log(home).contains(": Launch command: " + new File(home, "jre/bin/jrew.exe") + " -Dsymposium.home=" + home + " -cp "));
        // the package asked for a reboot, the user said yes, and this machine can't reboot
        assertTrue(Home.read(new File(home + "-tmp", "output.txt")).contains("[Smart Client]\nThe installation needs a restart"));
        assertTrue(log(home).contains("Unable to reboot the system."));
    }

    @Test
    public void theMicrosoftVmIsStartedThroughTheLauncher() throws Exception {
        File home = homeWithPackage();
        // jvm=ms switches the launch from the bundled jre to bin/launcher.
        File start = properties(home, "smartclient.launchClass=COM.garmelix.client.Symposium\njvm=ms\n");
        assertEquals(0, Home.run(home, start.getPath()));

        assertEquals(start.getPath(), Home.await(new File(home, "launched.txt")).split("\n")[0]);
        assertTrue(log(home).contains(": Launch command: " + new File(home, "bin/launcher") + " /jview /d:symposium.home=" + home + " /cp "));
        // Here input.txt stays as Home.run creates it, empty, and the log holds no reboot attempt.
        assertFalse(log(home).contains("Unable to reboot"));
    }

    @Test
    public void anOldStyleInstallerStartsTheOldClient() throws Exception {
        File home = Home.create();
        Home.archive(new File(home, "lib/oldpkg.jar"), "version=1\ninstall=true\nclasspathpermanent=true\n",
                     new Class[] { COM.garmelix.install.packages.oldpkg.CustomInstaller.class, COM.garmelix.client.Symposium.class },
                     "oldpkg.txt", "old");
        // These properties name no launchClass, yet the run still ends with the client writing
        // launched.txt.
        File start = properties(home, "jvm=ms\n");
        assertEquals(0, Home.run(home, start.getPath()));

        assertEquals(start.getPath(), Home.await(new File(home, "launched.txt")).split("\n")[0]);
    }

    @Test
    public void withoutAClientThePreparingWindowIsSignalled() throws Exception {
        File home = Home.create();
        // A home with no package and a properties file giving only a locale.
        assertEquals(0, Home.run(home, properties(home, "session.locale=de_DE\n").getPath()));

        assertEquals("1", Home.read(new File(home + "-tmp", "win32-event-{7980D4A3-A4D6-4ec8-9AD3-7F0D66CC1D0F}")));
        // Nothing was launched, so the log has no launch command.
        assertFalse(log(home).contains("Launch command"));
    }

    @Test
    public void aMissingPropertiesFileIsError102() throws Exception {
        File home = Home.create();
        // A missing properties file still ends with exit code 0; the error reaches both the
        // console output and the log.
        assertEquals(0, Home.run(home, new File(home, "missing.properties").getPath()));

        String error = ": The properties file " + new File(home, "missing.properties") + " was not found.";
        assertTrue(Home.read(new File(home + "-tmp", "output.txt")).contains(error));
        assertTrue(log(home).contains(error));
    }
}
