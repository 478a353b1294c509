package install;

import java.io.File;

import utils.StringResourceLoader;

/**
 * Static text lookups in which every key is prefixed with its bundle name and a dot.
 */
public class ResourceFinder
  extends StringResourceLoader
{
  // bundle is stored in the package resources.bundles directory
  private static final String RESOURCES_PACKAGE = "resources.bundles.";
  private static final String RESOURCES_DIRECTORY = "resources"
    + File.separatorChar + "bundles";
  private static final String RESOURCES_FILE = "Installer";
  private static final String SITE_SPECIFIC = "sitespecific";
  private static final String DEFAULT_BUNDLE_NAME =
    "SmartClientUIResourceBundle";

  /** @return the int value from the resourcebundle, or 0 if it is not a number
   */
  public static int getInt ( String key )
  {
    try
    {
      // A key that is missing or not a number gives 0, since the fallback value is the key itself.
      return Integer.parseInt ( getString ( key ).trim() );
    }
    catch ( NumberFormatException nfe )
    {
      return 0;
    }
  }

  /**
   *
   * @param key the key for the value in the default resource bundle
   *
   * @return returns the string corresponding to the key parameter from the default resource bundle
   */
  public static String getString ( String key )
  {
    return getString ( DEFAULT_BUNDLE_NAME, key );
  }

  /**
   *
   * @param bundleName
   * @param key
   * @return String found in the bundleName with the key
   */
  public static String getString ( String bundleName, String key )
  {
    key = bundleName + "." + key;
    // The prefixed key is the default, e.g. "SmartClientUIResourceBundle.title" when absent.
    return combinedResources.getProperty ( key, key );
  }


  /**
   *    Sets the default locale and reloads the installer bundles.
   */
  public static void setDefaultLocale (
    String localeSpecification)
  {
    // The locale is set first so the reload below uses it.
    StringResourceLoader.setDefaultLocale (localeSpecification);
    init();
    StringResourceLoader.refreshBundles(SITE_SPECIFIC, RESOURCES_FILE, RESOURCES_DIRECTORY, RESOURCES_PACKAGE);
  }

}
