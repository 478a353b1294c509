package COM.garmelix.install.packages.oldpkg;

import java.io.File;

import COM.garmelix.install.configurationmanager.BaseInstaller;

/**
 * An old-style package installer that the tests build into oldpkg.jar: it unzips the archive into
 * <home>/shared and records that folder in the registry and the environment.
 */
public class CustomInstaller extends BaseInstaller {

    private static String dir() {
        return System.getProperty("symposium.home") + File.separator + "shared";
    }

    public void install() {
        unzipArchive(dir());
        addToClassPath(dir());
        writeRegistryString("HKEY_CURRENT_USER", "Software\\OldPkg", "Home", dir());
        setEnvironmentVariable("OLDPKG_HOME", dir());
    }

    /** Puts oldpkg.txt back when it is missing. */
    public boolean verify() {
        return new File(dir(), "oldpkg.txt").exists() || unzipSingleFile(dir(), "oldpkg.txt") != null;
    }

    public void uninstall() {
        uninstallArchive(dir());
        deleteRegistryValue("HKEY_CURRENT_USER", "Software\\OldPkg", "Home");
    }
}
