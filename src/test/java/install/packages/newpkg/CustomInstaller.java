package install.packages.newpkg;

import java.io.File;

import install.Installable;

/**
 * A new-style package installer that the tests build into newpkg.jar: it extracts the archive
 * into <home>/shared, and newpkg.txt once more into <home>/single.
 */
public class CustomInstaller extends Installable {

    private static String dir(String name) {
        return System.getProperty("symposium.home") + File.separator + name;
    }

    public void install() {
        extractAll(dir("shared"));
        extract("newpkg.txt", dir("single"));
        verify();
    }

    /** Adds the archive to the class path, and asks for a reboot when the package says so. */
    public boolean verify() {
        addToClassPath(pathName);
        if (packageProperties.getProperty("reboot") != null) {
            setReboot();
        }
        return new File(dir("shared"), "newpkg.txt").exists();
    }

    public void uninstall() {
        unextractAll(dir("shared"));
        sharedFileMgr.decrement(dir("single") + File.separator + "newpkg.txt");
    }
}
