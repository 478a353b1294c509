package install;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A home laid out for a test by stubs/home.sh, as the README says, and package archives that the
 * test builds.
 */
class Home {

    /** A home whose path holds a space, as ordinary program folders do. */
    static File create() throws Exception {
        File home = Files.createTempDirectory("home ").toFile();
        if (new ProcessBuilder("sh", "stubs/home.sh", home.getPath()).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("stubs/home.sh failed");
        new File(home + "-tmp").mkdirs();
        return home;
    }

    /** Points this JVM at the home, and the registry stand-in at a file in it. */
    static File use(File home) {
        System.setProperty("symposium.home", home.getPath());
        System.setProperty("win32.registry", new File(home, "registry").getPath());
        return home;
    }

    /**
     * Starts the program as a user does, with the home's temp folder in <home>-tmp, and waits for
     * it to end; it reads <home>-tmp/input.txt and writes <home>-tmp/output.txt. Leading arguments
     * that start with '-' are the JVM's. Returns its exit code.
     */
    static int run(File home, String... args) throws Exception {
        return start(home, new String[] { "-jar", new File(home, "lib/installer.jar").getPath() }, args);
    }

    /**
     * Starts the program through DialogDriver, which gives the answer to its windows.
     */
    static int drive(File home, String answer, String... args) throws Exception {
        return start(home, new String[] {
            "--add-exports", "java.base/sun.net.www=ALL-UNNAMED",
            "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
            "--add-exports", "java.base/sun.net.www.http=ALL-UNNAMED",
            "-cp", new File(home, "lib/installer.jar") + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
            "install.DialogDriver", answer }, args);
    }

    private static int start(File home, String[] main, String[] args) throws Exception {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dsymposium.home=" + home, "-Dwin32.registry=" + new File(home, "registry") }));
        int options = 0;
        while (options < args.length && args[options].startsWith("-"))
            command.add(args[options++]);
        command.addAll(Arrays.asList(main));
        command.addAll(Arrays.asList(args).subList(options, args.length));
        File input = new File(home + "-tmp", "input.txt");
        input.createNewFile();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectInput(input).redirectOutput(new File(home + "-tmp", "output.txt"));
        builder.environment().put("TMPDIR", home + "-tmp");
        Process process = builder.start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroyForcibly();
        return process.waitFor();
    }

    /** The text of a file that another process writes, once it is there. */
    static String await(File file) throws Exception {
        for (int i = 0; i < 200 && !file.exists(); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        return read(file);
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Writes an archive holding package.properties, the given classes from the test's class path
     * and the files given as name, text pairs, with entries for their folders as the jar tool
     * writes them.
     */
    static File archive(File file, String packageProperties, Class[] classes, String... files) throws Exception {
        List entries = new ArrayList(Arrays.asList(new Object[] { "package.properties", packageProperties.getBytes("UTF-8") }));
        for (int i = 0; i < classes.length; i++) {
            String name = classes[i].getName().replace('.', '/') + ".class";
            InputStream in = classes[i].getClassLoader().getResourceAsStream(name);
            entries.add(name);
            entries.add(in.readAllBytes());
            in.close();
        }
        for (int i = 0; i < files.length; i += 2) {
            entries.add(files[i]);
            entries.add(files[i + 1].getBytes("UTF-8"));
        }
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        Set folders = new HashSet();
        for (int i = 0; i < entries.size(); i += 2) {
            String name = (String) entries.get(i);
            for (int slash = name.indexOf('/'); slash != -1; slash = name.indexOf('/', slash + 1)) {
                if (folders.add(name.substring(0, slash + 1)))
                    zip.putNextEntry(new ZipEntry(name.substring(0, slash + 1)));
            }
            zip.putNextEntry(new ZipEntry(name));
            zip.write((byte[]) entries.get(i + 1));
        }
        zip.close();
        return file;
    }

    /** Writes the archive again without the entries of its folders, as some zip tools do. */
    static File withoutFolderEntries(File archive) throws Exception {
        ZipFile zip = new ZipFile(archive);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream copy = new ZipOutputStream(bytes);
        for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (!entry.isDirectory()) {
                copy.putNextEntry(new ZipEntry(entry.getName()));
                copy.write(zip.getInputStream(entry).readAllBytes());
            }
        }
        copy.close();
        zip.close();
        Files.write(archive.toPath(), bytes.toByteArray());
        return archive;
    }

    /** A copy of the build's installer.jar whose package.properties gives another version. */
    static File installerJar(File file, int version) throws Exception {
        ZipFile jar = new ZipFile("target/installer.jar");
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            zip.putNextEntry(new ZipEntry(entry.getName()));
            InputStream in = jar.getInputStream(entry);
            zip.write(entry.getName().equals("package.properties") ? ("version=" + version + "\n").getBytes("UTF-8") : in.readAllBytes());
            in.close();
        }
        zip.close();
        jar.close();
        return file;
    }


    /**
     * Starts the update server stand-in on a free port, as the README says, serving the folder
     * and setting the cookie; its output goes to <site>.log. Returns the server's base URL.
     */
    static String serve(File site, String cookie) throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        File log = new File(site + ".log");
        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/UpdateServer.java", site.getPath(), Integer.toString(port), cookie)
            .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        for (int i = 0; i < 300 && !read(log).startsWith("Serving"); i++)
            Thread.sleep(100);
        return "http://127.0.0.1:" + port + "/";
    }

}
