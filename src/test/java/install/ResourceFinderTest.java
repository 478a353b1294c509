/*
 * Checks the order in which ResourceFinder looks up texts. Installer_sitespecific in the home's
 * resources/bundles comes first, then the locale chain fr_CA, fr and base. The base bundle comes
 * from the class path unless the home has Installer.properties. Keys are looked up with the
 * SmartClientUIResourceBundle. prefix, and symposium.home points at a new temporary folder.
 */
package install;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ResourceFinderTest {

    /**
     * Writes the text as UTF-8 bytes into dir/name.
     */
    private static void writeBundle(File dir, String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void textsComeFromTheSiteFileThenTheLocaleChainThenTheClassPath() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File bundles = new File(home, "resources" + File.separator + "bundles");
        bundles.mkdirs();
        // Sets the JVM-wide property that the lookups take the home from.
        System.setProperty("symposium.home", home.getPath());
        writeBundle(bundles, "Installer_sitespecific.properties",
                    "SmartClientUIResourceBundle.common.appTitle.string=Site title\n"
                    + "SmartClientUIResourceBundle.dialog.upgrade.height=  333  \n");
        writeBundle(bundles, "Installer_fr.properties",
                    "SmartClientUIResourceBundle.common.appTitle.string=Titre\n"
                    + "SmartClientUIResourceBundle.button.cancel.string=Annuler\n");
        writeBundle(bundles, "Installer_fr_CA.properties",
                    "SmartClientUIResourceBundle.button.cancel.string=Canceller\n");

        ResourceFinder.setDefaultLocale("fr_CA");

        assertEquals("Site title", ResourceFinder.getString("common.appTitle.string"));
        assertEquals(333, ResourceFinder.getInt("dialog.upgrade.height"));
        // fr_CA comes before fr, whose "Annuler" is not used.
        assertEquals("Canceller", ResourceFinder.getString("button.cancel.string"));
        // the base bundle is not in the home, so it comes from the class path
        assertEquals("Download", ResourceFinder.getString("button.download.string"));
        assertEquals(400, ResourceFinder.getInt("dialog.download.width"));

        // a file in the home takes the place of the class path's bundle of that name
        writeBundle(bundles, "Installer.properties", "SmartClientUIResourceBundle.button.skip.string=Passer\n");
        // Set again after the home's base bundle is written, for the lookups that follow.
        ResourceFinder.setDefaultLocale("fr_CA");
        assertEquals("Passer", ResourceFinder.getString("button.skip.string"));
        // Once the home has its own base bundle, the class path's one is no longer used, so a
        // missing key comes back as the prefixed key itself.
        assertEquals("SmartClientUIResourceBundle.button.download.string", ResourceFinder.getString("button.download.string"));
        // sizes and formats that the texts don't give are the windows' own
        DownloadProgress progress = new DownloadProgress(null);
        assertEquals(new Dimension(400, 250), progress.getSize());
        progress.setTotalBytesToRead(2048);
        // The height 333 comes from the site file, while the width 440 is the window's own.
        assertEquals(new Dimension(440, 333), new UpgradeQuestion("optional", "opt", home.getPath(), 1).getSize());
    }

    @Test
    public void aMissingOrNonNumericKeyGivesZero() {
        // A null locale still gives the base lookups.
        ResourceFinder.setDefaultLocale(null);
        assertEquals("SmartClientUIResourceBundle.no.such.key", ResourceFinder.getString("no.such.key"));
        assertEquals(0, ResourceFinder.getInt("no.such.key"));
        // A key whose text is not a number also reads as 0.
        assertEquals(0, ResourceFinder.getInt("button.cancel.string"));
    }
}
