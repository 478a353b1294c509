package install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A home laid out for a test as the README says: lib/installer.jar and bin/install.dll from the
 * build, and package archives that the test builds.
 */
class Home {

    static File create() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "bin").mkdirs();
        copy(new File("target/installer.jar"), new File(home, "lib/installer.jar"));
        copy(new File("target/bin/install.dll"), new File(home, "bin/install.dll"));
        return home;
    }

    /** Points this JVM at the home, and the registry stand-in at a file in it. */
    static File use(File home) {
        System.setProperty("symposium.home", home.getPath());
        System.setProperty("win32.registry", new File(home, "registry").getPath());
        return home;
    }

    static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
     * and the files given as name, text pairs, with entries for their folders.
     */
    static File archive(File file, String packageProperties, Class[] classes, String... files) throws Exception {
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("package.properties"));
        zip.write(packageProperties.getBytes("UTF-8"));
        for (int i = 0; i < classes.length; i++) {
            String name = classes[i].getName().replace('.', '/') + ".class";
            zip.putNextEntry(new ZipEntry(name));
            InputStream in = classes[i].getClassLoader().getResourceAsStream(name);
            zip.write(in.readAllBytes());
            in.close();
        }
        java.util.Set folders = new java.util.HashSet();
        for (int i = 0; i < files.length; i += 2) {
            // folders get entries of their own, as the jar tool writes them
            for (int slash = files[i].indexOf('/'); slash != -1; slash = files[i].indexOf('/', slash + 1)) {
                if (folders.add(files[i].substring(0, slash + 1)))
                    zip.putNextEntry(new ZipEntry(files[i].substring(0, slash + 1)));
            }
            zip.putNextEntry(new ZipEntry(files[i]));
            zip.write(files[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return file;
    }
}
