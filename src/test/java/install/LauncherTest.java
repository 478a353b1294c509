/*
 * Checks the command line that Launcher builds from the start properties, the JVM's system
 * properties and the given class path, reading it back from logs/sclog.txt. Each test writes
 * start.properties, notes how long the log is, calls launch and keeps only the log text added
 * after that point. The runnable files in the home are made non-executable in layOut, so every
 * launch fails and its error message repeats the command. Tests share the static home and change
 * JVM-wide system properties, clearing some of them in finally blocks.
 */
package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command lines that Launcher builds. The home's jrew.exe and launcher are left unrunnable, so
 * the command is logged and then refused.
 */
public class LauncherTest {
    private static File home;
    private static File start;

    @BeforeClass
    public static void layOut() throws Exception {
        home = Home.use(Home.create());
        // Clearing execute for every user, not just the owner, makes starting either program fail,
        // so the launcher logs "Unable to launch" with the same command.
        new File(home, "bin/launcher").setExecutable(false, false);
        new File(home, "jre/bin/jrew.exe").setExecutable(false, false);
        start = new File(home, "start.properties");
        // Gets the shared reporter up front, before launch first reads logs/sclog.txt.
        Reporter.getInstance();
    }

    /** The launch command that the log shows, and the error that refused it. */
    private static String[] launch(String startProperties, String classPath) throws Exception {
        Home.write(start, startProperties);
        // Taking the length first lets substring(from) drop lines from earlier launches, which
        // would otherwise match first in after().
        int from = Home.read(new File(home, "logs/sclog.txt")).length();
        new Launcher().launch("client.Main", start.getPath(), classPath);
        String log = Home.read(new File(home, "logs/sclog.txt")).substring(from);
        // Index 0 is the logged command and index 1 the text of the refusal; both are cut at the
        // end of their line.
        return new String[] { after(log, ": Launch command: "), after(log, ": Unable to launch: ") };
    }

    private static String after(String log, String text) {
        // The text must be in the log, and the line must end in '\n'; for "x: Launch command: a
        // b\n" this returns "a b".
        int start = log.indexOf(text) + text.length();
        return log.substring(start, log.indexOf('\n', start));
    }

    @Test
    public void proxyUserAgentAndMaskedCredentialReachTheBundledJre() throws Exception {
        System.setProperty("http.proxySet", "true");
        // The spaces around the host are expected to be trimmed in the command.
        System.setProperty("http.proxyHost", " proxy.example ");
        System.setProperty("http.proxyPort", "8080");
        System.setProperty("http.nonProxyHosts", "*.local|intranet");
        System.setProperty("http.PACfile", "pac.example/proxy.pac");
        System.setProperty("ctrainet.useragent", "msie");
        System.setProperty("http.proxyCredential", "c2VjcmV0");
        try {
            String[] logged = launch("", "a.jar");

            // The expected order is jrew.exe, symposium.home, the proxy settings, then -cp with
            // the given path and installer.jar joined by ';'; the credential shows as eight
            // asterisks.
            assertEquals(new File(home, "jre/bin/jrew.exe") + " -Dsymposium.home=" + home
                         + " -Dhttp.proxySet=true -Dhttp.proxyHost=proxy.example -Dhttp.proxyPort=8080"
                         + " -Dhttp.nonProxyHosts=*.local|intranet -Dctrainet.useragent=msie"
                         + " -Dhttp.proxyCredential=******** -cp a.jar;" + new File(home, "lib/installer.jar")
                         + " client.Main " + start, logged[0]);
            assertEquals(logged[0], logged[1]);
            // The credential's real value must not reach the log anywhere, not only in the command
            // line.
            assertFalse(Home.read(new File(home, "logs/sclog.txt")).contains("c2VjcmV0"));

            // without a proxy host the PAC file is used, with http:// when it names no protocol
            System.clearProperty("http.proxySet");
            System.clearProperty("ctrainet.useragent");
            // With jvm=ms the program becomes bin/launcher, using /jview, /d: and /cp forms.
            // http.proxyHost and http.proxyPort are still set but left out once http.proxySet is
            // cleared, and an empty class path leaves installer.jar alone.
            assertEquals(new File(home, "bin/launcher") + " /jview /d:symposium.home=" + home
                         + " /d:http.PACfile=http://pac.example/proxy.pac /d:http.proxyCredential=********"
                         + " /cp " + new File(home, "lib/installer.jar") + " client.Main " + start,
                         launch("jvm=ms\n", "")[0]);
        }
        finally {
            // The host, port and nonProxyHosts properties set above stay set after this test.
            System.clearProperty("http.PACfile");
            System.clearProperty("http.proxyCredential");
        }
    }

    @Test
    public void extensionsComeFirstAndTheInstallerJarLast() throws Exception {
        File extensions = new File(home, "extensions");
        Home.write(new File(extensions, "ext.jar"), "");
        Home.write(new File(extensions, "notes.txt"), "");
        try {
            String installerJar = new File(home, "lib/installer.jar").getPath();
            // installer.jar is passed first here so the test can show it is moved.
            String command = launch("", installerJar + File.pathSeparator + "a.jar" + File.pathSeparator + "b.zip")[0];

            // Expected order: the extensions folder itself, then ext.jar (notes.txt is left out),
            // then a.jar and b.zip, and installer.jar last and only once.
            assertTrue(command.endsWith(" -cp " + extensions + File.pathSeparator + extensions + File.separator + "ext.jar"
                                        + File.pathSeparator + "a.jar;b.zip;" + installerJar + " client.Main " + start));
        }
        finally {
            // Files go before the folder because File.delete does not remove a folder that still
            // holds files.
            new File(extensions, "ext.jar").delete();
            new File(extensions, "notes.txt").delete();
            extensions.delete();
        }
    }
}
