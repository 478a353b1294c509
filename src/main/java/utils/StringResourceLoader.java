/*
 * Builds one shared string table, combinedResources, from a fallback bundle and a chain of bundles
 * for the default locale, each read from a file under symposium.home or else from the classpath.
 * init or setDefaultLocale must run before refreshBundles, which clears the table and would fail
 * while it is still null.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

public class StringResourceLoader {
  protected static Properties combinedResources;

  /**
   * Only a specification with both language and country, such as fr_CA, changes the default
   * locale; init runs in every case.
   */
  public static void setDefaultLocale (String inLocaleSpecification) {
    try {
      if (inLocaleSpecification != null) {
	      StringTokenizer st = new StringTokenizer (inLocaleSpecification, "_", false);
	      String language = st.hasMoreElements () ? (String) st.nextElement () : null;
	      String country = st.hasMoreElements () ? (String) st.nextElement () : null;
	      String variant = st.hasMoreElements () ? (String) st.nextElement () : null;
	
	      if ((language != null) && (country != null)) {
	        if (variant != null) {
        		Locale.setDefault (new Locale (language, country, variant));
	        }
	        else {
        		Locale.setDefault (new Locale (language, country));
	        }
        }
      }
    }
    finally {
      init ();
    }
  }
  protected static Properties getPropertiesForLocale (String inLocaleString, String inBundleId,
    String inAppDirTag, String inPackageName) {
    Properties props = new Properties ();
    InputStream propsInputStream = null;

    try {
      // Bundle Strings with locale _fr_CA gives Strings_fr_CA.properties under symposium.home
      // (default ..) and inAppDirTag; the classpath name turns every dot into a slash.
      String filename = inBundleId + inLocaleString + ".properties";
      File localeFile = new File (System.getProperty ("symposium.home", "..") +
        File.separator + inAppDirTag + File.separator + filename);

      if (localeFile.exists ()) {
        propsInputStream = new FileInputStream (localeFile);
      }
      else {
        propsInputStream = ClassLoader.getSystemResourceAsStream (((inPackageName + inBundleId +
            inLocaleString).replace ('.', '/')) + ".properties");
      }

      // A missing resource or a failed read returns the empty table, so that bundle adds nothing.
      if (propsInputStream != null) {
        props = PropertiesUtils.loadProperties (propsInputStream);
      }
    }

    catch (Exception exc) {
    }

    finally {
      if (propsInputStream != null) {
        try {
    	    propsInputStream.close ();
        }
        catch (Throwable throwable) {
        }
      }
    }

    return (props);
  }
  protected static void refreshBundles (String inFallbackLocaleString, String inBundleId,
    String inAppDirTag, String inPackageName) {
    combinedResources.clear ();

    String localeString = "_" + Locale.getDefault ().toString ();
    Properties fallbackProperties = getPropertiesForLocale ("_" + inFallbackLocaleString,
      inBundleId, inAppDirTag, inPackageName);
    // The fallback is read first. The entry already in combinedResources overrides a later
    // bundle's, so a key loaded earlier is never replaced.
    combinedResources = PropertiesUtils.mergeProperties (combinedResources, fallbackProperties);

    // Drops one _ part per pass: _fr_CA, _fr, then the empty string for the base bundle, where
    // lastIndexOf gives -1 and the loop ends.
    while (true) {
      Properties props = getPropertiesForLocale (localeString, inBundleId, inAppDirTag,
        inPackageName);
      combinedResources = PropertiesUtils.mergeProperties (props, combinedResources);
      int idx = localeString.lastIndexOf ('_');
      if (idx == -1) {
        break;
      }
      localeString = localeString.substring (0, idx);
    }
  }
  protected static void init () {
    combinedResources = new Properties ();
  }
}
