package install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Updates from a package list, each started as a user starts the program, with WinInet off,
 * against the update server stand-in.
 */
public class UpdaterTest {
    private static File site;
    private static String url;

    private static final String CLIENT = "smartclient.launchClass=COM.garmelix.client.Symposium\n";

    @BeforeClass
    public static void serve() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        url = Home.serve(site, "session=1");
        module(new File(site, "fresh.jar"), "version=1\nclasspathpermanent=true\n");
        module(new File(site, "sub/fresh2.jar"), "version=1\noptional=false\nclasspathpermanent=true\n");
        newpkg(new File(site, "newpkg.jar"), 2);
        module(new File(site, "keep.jar"), "version=2\n");
        module(new File(site, "down.jar"), "version=2\n");
        module(new File(site, "opt.jar"), "version=1\nclasspathpermanent=true\n");
    }

    /** A module without an installer that carries the client. */
    private static File module(File file, String packageProperties) throws Exception {
        return Home.archive(file, packageProperties, new Class[] { COM.garmelix.client.Symposium.class });
    }

    private static File newpkg(File file, int version) throws Exception {
        return Home.archive(file, "version=" + version + "\ninstall=true\noptional=false\n",
                            new Class[] { install.packages.newpkg.CustomInstaller.class }, "newpkg.txt", "v" + version);
    }

    private static String version(File archive) {
        return SmartClient.getLocalPackageProperties(archive).getProperty("version");
    }

    /** Writes the package list and a properties file that starts from it; returns the latter. */
    private static String start(File home, String listName, String list, String startProperties) throws Exception {
        Home.write(new File(site, listName), list);
        File file = new File(home, "properties/start.properties");
        Home.write(file, startProperties.replace("LIST", url + listName));
        return file.getPath();
    }

    private static String log(File home) throws Exception {
        return Home.read(new File(home, "logs/sclog.txt"));
    }

    private static String output(File home) throws Exception {
        return Home.read(new File(home + "-tmp", "output.txt"));
    }

    @Test
    public void modulesAreAddedUpgradedKeptAndDowngradedThenDamagedOnesFetchedAgain() throws Exception {
        File home = Home.create();
        File lib = new File(home, "lib");
        newpkg(new File(lib, "newpkg.jar"), 1);
        module(new File(lib, "keep.jar"), "version=3\nupgradeOnly=true\n");
        module(new File(lib, "down.jar"), "version=3\n");
        assertEquals(0, Home.run(home, "install"));
        assertEquals("v1", Home.read(new File(home, "shared/newpkg.txt")));

        String start = start(home, "list-a.properties",
            "packages=4\npackage1=" + url + "fresh.jar\npackage1.version=1\npackage2=" + url + "newpkg.jar\npackage2.version=2\n"
            + "package3=" + url + "keep.jar\npackage3.version=2\npackage4=" + url + "down.jar\npackage4.version=2\n",
            "smartclient.configURL=LIST\n" + CLIENT + "session.SiteMinderHeaders=SMSESSION\nsession.SiteMinderValues=token1\n");
        int before = Home.read(new File(site + ".log")).length();
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start));

        String[] launched = Home.await(new File(home, "launched.txt")).split("\n");
        assertTrue(launched[1].startsWith(new File(lib, "fresh.jar") + ":" + new File(lib, "newpkg.jar") + ":"));
        assertEquals("1", version(new File(lib, "fresh.jar")));
        // upgraded: the old archive kept, its files uninstalled and the new ones installed
        assertEquals("2", version(new File(lib, "newpkg.jar")));
        assertEquals("1", version(new File(home, "components/1_newpkg.jar")));
        assertEquals("v2", Home.read(new File(home, "shared/newpkg.txt")));
        assertTrue(Home.read(new File(home, "properties/sharedfiles.properties")).matches("(?s).*/shared/newpkg.txt(\\\\u0000)*=1\n.*"));
        assertEquals("3", version(new File(lib, "keep.jar")));
        assertEquals("2", version(new File(lib, "down.jar")));
        assertEquals("3", version(new File(home, "components/3_down.jar")));
        String requests = Home.read(new File(site + ".log")).substring(before);
        assertTrue(requests.contains("GET /down.jar [") && requests.contains("Smsession=[token1]"));
        // the server's cookie comes back, and is kept for the next run
        assertTrue(requests.contains("GET /fresh.jar [") && requests.contains("Cookie=[session=1]"));
        assertTrue(Home.read(new File(home, "properties/cookies.txt")).startsWith("session=1; DOMAIN=127.0.0.1; PATH=/"));

        // a damaged installation of an up-to-date module, with its version from GetProperties.jhtml
        new File(home, "shared/newpkg.txt").delete();
        start = start(home, "list-b.properties", "packages=1\npackage1=" + url + "newpkg.jar\n",
            "smartclient.configURL=LIST\n" + CLIENT + "application.codebase=" + url + "app/install/client\n");
        before = Home.read(new File(site + ".log")).length();
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start));

        assertEquals("v2", Home.read(new File(home, "shared/newpkg.txt")));
        requests = Home.read(new File(site + ".log")).substring(before);
        assertTrue(requests.startsWith("GET /list-b.properties [") && requests.split("\n")[0].contains("Cookie=[session=1]"));
        assertTrue(requests.contains("GET /app/install/GetProperties.jhtml?filename=/newpkg.jar "));
    }

    /** With ctraInet in the home's bin/, which is loaded from there. */
    @Test
    public void aModuleIsDownloadedThroughWinInet() throws Exception {
        File home = Home.create();
        String start = start(home, "list-j.properties", "packages=1\npackage1=" + url + "fresh.jar\npackage1.version=1\n",
                             "smartclient.configURL=LIST\n" + CLIENT);
        int before = Home.read(new File(site + ".log")).length();
        assertEquals(0, Home.run(home, start));

        assertTrue(Home.await(new File(home, "launched.txt")).contains(new File(home, "lib/fresh.jar").getPath()));
        assertTrue(log(home).contains("ctraInet (JNI) enabled"));
        assertTrue(Home.read(new File(site + ".log")).substring(before).matches(
            "(?s)GET /list-j.properties .*\nGET /fresh.jar \\[[^\n]*User-agent=\\[Mozilla/4.0 \\(compatible; Acme\\)\\].*"));
    }

    @Test
    public void aLocalListNamesItsSiteForGetProperties() throws Exception {
        File home = Home.create();
        Home.write(new File(site, "list-c.properties"), "packages=1\nsitename=demo\npackage1=" + url + "sub/fresh2.jar\n");
        File start = new File(home, "start.properties");
        Home.write(start, "smartclient.configURL=file://" + site + "/list-c.properties\n" + CLIENT);
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start.getPath()));

        assertTrue(Home.await(new File(home, "launched.txt")).contains(new File(home, "lib/fresh2.jar").getPath()));
        assertTrue(Home.read(new File(site + ".log")).contains("GET /demo/Install/GetProperties.jhtml?filename=/sub/fresh2.jar "));
    }

    @Test
    public void theInstallerReplacesItselfAndStartsAgain() throws Exception {
        File home = Home.create();
        Home.archive(new File(home, "lib/installerresources1.jar"), "version=1\n", new Class[0]);
        Home.installerJar(new File(site, "installer.jar"), 2);
        Home.archive(new File(site, "installerresources1.jar"), "version=2\n", new Class[0]);
        String start = start(home, "list-d.properties",
            "packages=3\npackage1=" + url + "installer.jar\npackage1.version=2\npackage2=" + url + "installerresources1.jar\n"
            + "package2.version=2\npackage3=" + url + "fresh.jar\npackage3.version=1\n", "smartclient.configURL=LIST\n" + CLIENT);
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start));

        // the installer started again by bin/launcher.exe launches the client
        assertTrue(Home.await(new File(home, "launched.txt")).contains(new File(home, "lib/fresh.jar").getPath()));
        // two starts in the log: the old installer's and the new one's
        assertEquals(3, log(home).split("Log file opened").length);
        assertEquals("2", version(new File(home, "lib/installer.jar")));
        assertEquals("1", version(new File(home, "components/1_installer.jar")));
        assertEquals("2", version(new File(home, "lib/installerresources1.jar")));
        assertEquals("1", version(new File(home, "components/1_installerresources1.jar")));
    }

    @Test
    public void listsAndModulesThatCantBeHadAreErrors() throws Exception {
        File home = Home.create();
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start(home, "list-e.properties", "",
                                      "smartclient.configURL=" + url + "missing.properties\n")));
        assertTrue(output(home).contains(": Unable to download the package list " + url + "missing.properties."));

        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start(home, "list-f.properties", "packages=\\uZZZZ\n",
                                      "smartclient.configURL=LIST\n")));
        assertTrue(output(home).contains(": Unable to read the package list."));

        // a newer installer that can't be had leaves the running one at work, with no restart
        module(new File(home, "lib/gone.jar"), "version=1\n");
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start(home, "list-g.properties",
            "packages=3\npackage1=" + url + "sub/..\npackage1.version=1\npackage2=" + url + "gone.jar\npackage2.version=2\n"
            + "package3=" + url + "gone/installer.jar\npackage3.version=2\n", "smartclient.configURL=LIST\n")));
        assertTrue(output(home).contains(": Unable to download " + url + "gone/installer.jar.\n"));
        assertTrue(output(home).contains(": Unable to download " + url + "sub/...\n"));
        assertTrue(output(home).contains(": Unable to download " + url + "gone.jar.\n"));
        assertEquals("1", version(new File(home, "lib/gone.jar")));

        // a module that comes short of its length is not kept
        assertEquals(0, Home.run(home, "-Dctrainet.enabled=false", start(home, "list-k.properties",
            "packages=1\npackage1=" + shortServer() + "gone.jar\npackage1.version=2\n", "smartclient.configURL=LIST\n")));
        assertFalse(new File(home, "components/2_gone.jar").exists());
        assertEquals("1", version(new File(home, "lib/gone.jar")));
    }

    /** A server that answers every request with less than the length that it gives. */
    private static String shortServer() throws Exception {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answers = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    socket.getInputStream().read(new byte[65536]);
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes("ISO-8859-1"));
                    socket.close();
                }
            }
            catch (IOException e) {
            }
        });
        answers.setDaemon(true);
        answers.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Starts with a list holding the optional opt.jar, answering the question as given. */
    private static File optional(String answer, int exitCode) throws Exception {
        File home = Home.create();
        String start = start(home, "list-h.properties", "packages=1\npackage1=" + url + "opt.jar\npackage1.version=1\npackage1.optional=true\n",
                             "smartclient.configURL=LIST\n" + CLIENT);
        assertEquals(exitCode, Home.drive(home, answer, "-Dctrainet.enabled=false", start));
        return home;
    }

    @Test
    public void anOptionalModuleIsDownloadedCopiedOrSkipped() throws Exception {
        File home = optional("Download", 0);
        assertTrue(Home.await(new File(home, "launched.txt")).contains(new File(home, "lib/opt.jar").getPath()));

        File copy = new File(site + "-copy", "opt.jar");
        copy.getParentFile().mkdirs();
        Files.copy(new File(site, "opt.jar").toPath(), copy.toPath());
        home = optional("Local copy...:" + copy, 0);
        assertTrue(Home.await(new File(home, "launched.txt")).contains(new File(home, "lib/opt.jar").getPath()));

        home = optional("Skip", 0);
        assertFalse(new File(home, "lib/opt.jar").exists());
        assertTrue(log(home).contains("Launch command"));
    }

    @Test
    public void closingTheQuestionEndsTheProgram() throws Exception {
        File home = optional("close", 2);
        assertFalse(new File(home, "lib/opt.jar").exists());
        assertFalse(log(home).contains("Launch command"));
    }

    @Test
    public void cancelOnTheProgressOfAForcedDownloadStopsTheUpdate() throws Exception {
        File home = Home.create();
        // a module large enough to be still on its way when Cancel is pressed
        byte[] large = new byte[16 << 20];
        new java.util.Random(1).nextBytes(large);
        Home.archive(new File(site, "large.jar"), "version=1\n", new Class[0], "large.bin", new String(large, "ISO-8859-1"));
        String start = start(home, "list-i.properties", "packages=2\nforceDownload=true\npackage1=" + url + "large.jar\npackage1.version=1\n"
                             + "package2=" + url + "fresh.jar\npackage2.version=1\n", "smartclient.configURL=LIST\n" + CLIENT);
        assertEquals(0, Home.drive(home, "Cancel", "-Dctrainet.enabled=false", start));

        assertFalse(new File(home, "lib/fresh.jar").exists());
        assertFalse(log(home).contains("Launch command"));
    }
}
