/*
 * Runs the custom installer bundled in one package archive in a given mode (install, verify,
 * uninstall, or one of the two upgrade halves) and keeps what that run reports back.
 * callCustomInstaller reads the archive's package properties and loads an installer class from the
 * archive itself. It hands that installer the shared file manager, reporter and properties, then
 * calls the method that matches the mode. The classpath the installer asks for and its reboot flag
 * are stored in fields, so getClassPathAddition and rebootRequired only mean something after
 * callCustomInstaller has run. Package properties stay cached across calls until invalidate clears
 * them.
 */
package install;

import COM.garmelix.install.configurationmanager.BaseInstaller;

import java.io.File;
import java.util.Properties;

final class InstallItem {
/**
 * The installer class name is built as prefix + lower-cased package name + suffix, so archive
 * Foo.zip is looked up as install.packages.foo.CustomInstaller.
 */
private static final String INSTALLER_PACKAGE_PREFIX = "install.packages.";
private static final String INSTALLER_STANDARD_PACKAGE = "standard";
private static final String CUSTOM_INSTALLER_CLASS_NAME = ".CustomInstaller";
  
private static final String OLD_INSTALLER_PACKAGE_PREFIX = "COM.garmelix.install.packages.";
  
/**
 * Mode codes passed to callCustomInstaller, each picking one branch of its switch; the old-style
 * branch treats UPGRADE_INSTALL_MODE the same as INSTALL_MODE.
 */
final static int INSTALL_MODE=1;
final static int VERIFY_MODE=2;
final static int UNINSTALL_MODE=3;
final static int UPGRADE_INSTALL_MODE=4;
final static int UPGRADE_UNINSTALL_MODE=5;
private File archiveFile;
private boolean classPathPermanent;
private String additionalClasspath;
private Reporter reporter;
private Properties packageProperties=null;
private Properties startupProperties;
private boolean rebootRequired;
private SharedFileManager sharedFileMgr;
private String pathName;

/**
 * Joins the archive's own path (when the package marked its classpath permanent) with the
 * classpath its installer reported, using the platform path separator, and returns null when
 * neither applies. For example, pathName lib/a.jar plus installer classpath x.jar gives lib/a.jar,
 * a separator, then x.jar. pathName is set only inside callCustomInstaller, so call this
 * afterwards.
 */
String getClassPathAddition() {
  StringBuffer result=new StringBuffer();
  boolean empty=true;
  boolean found=false;

  if (classPathPermanent) {
    result.append(pathName); 
    empty=false;
    found=true;
  }
  if (additionalClasspath != null) {
    found=true;
    // A separator is needed only when the archive path was already appended.
    if (!empty) result.append(File.pathSeparator);
    result.append(additionalClasspath);
  }
  if (found)
    return result.toString();
  else 
    return null;
}

/**
 * Clears the cached properties so the next getVersion or callCustomInstaller reads them from the
 * archive again.
 */
void invalidate() {
  packageProperties=null;
}

InstallItem(File packageFile) {
  sharedFileMgr=SharedFileManager.getInstance();
  archiveFile=packageFile;
  reporter=Reporter.getInstance();
  classPathPermanent=false;
  additionalClasspath=null;
  rebootRequired=false;
}

 boolean verify() {
  return callCustomInstaller(VERIFY_MODE);
}

 void uninstall() {
  callCustomInstaller(UNINSTALL_MODE);
}

void setPackageProperties(Properties properties)  {
  packageProperties= properties;
}

Properties getPackageProperties()  {
  return packageProperties;
}
/**
 * Loads and caches the archive's properties if needed. A missing version counts as "0". Any load
 * or parse failure is reported and also yields 0.
 */
int getVersion() {
  int result=0;
  try {
    if (packageProperties==null) {
      packageProperties=SmartClient.getLocalPackageProperties(archiveFile);
    }
    String versionText=packageProperties.getProperty("version","0");
    result=Integer.parseInt(versionText.trim());
  }
  catch(Exception e) {
    reporter.reportException(e);
  }
  return result;
} 

boolean rebootRequired() {
  return rebootRequired;
}

 void install() {
  callCustomInstaller(INSTALL_MODE);
}

  /**
   * this method is called to upgrade (uninstall/install) an item
   * its assumed that there is callCustomInstaller with appropriate mode
   * passed to the uninstaller.
   **/

 void upgradeUninstall() {
  callCustomInstaller(UPGRADE_UNINSTALL_MODE);
}

 void setStartupProperties(Properties properties) {
  startupProperties=properties;
}

 void upgradeInstall() {
  callCustomInstaller(UPGRADE_INSTALL_MODE);
}


/**
 * Returns the verify result in VERIFY_MODE and true in every other case, including when no
 * installer runs or an exception is reported. Class lookup order is the package's own class under
 * the new prefix, then under the old prefix, then the standard class under the new prefix, then
 * under the old prefix. Only that last lookup lets ClassNotFoundException escape to the handler
 * that reports a missing custom installer.
 */
boolean callCustomInstaller(int mode) {
  boolean result = true;
  String externalPackageName=null;
  
  try {
    // strip the path so we just have the file name
    pathName=archiveFile.toString();
    // With no separator, lastIndexOf gives -1, so pos+1 is 0 and the whole string is kept as the
    // file name.
    int pos=pathName.lastIndexOf(File.separatorChar);
    externalPackageName=pathName.substring(pos+1);  
    reporter.reportStatus(Reporter.BEGIN_PROCESSING_FILE,new String[] {externalPackageName});
    
      /** Get the name of the package**/
    String packageName = externalPackageName.substring(0,(externalPackageName.lastIndexOf('.'))).toLowerCase();
 
    // The package name is the file name up to its last dot, lower-cased (Reports.Jar gives
    // reports); the properties are loaded only if none were set or cached.
    if (packageProperties==null) {
      packageProperties=SmartClient.getLocalPackageProperties(archiveFile);
    }
    
    boolean oldStyle=false;
    String installProperty=packageProperties.getProperty("install");
      // Only packages whose "install" property is "true" in any case get an installer; every
      // package still has classpathpermanent read below.
      if (installProperty!=null && installProperty.equalsIgnoreCase("true")) {
        // The loader reads classes from the archive itself, so the installer class must be packed
        // inside the same archive.
        ClassLoader loader = new ZipClassLoader(pathName);
        Class iclass=null;

        /** try and see if the installer is in specific class **/
        try {
          iclass=loader.loadClass(INSTALLER_PACKAGE_PREFIX+packageName+CUSTOM_INSTALLER_CLASS_NAME);
        }
        catch (ClassNotFoundException ignored) {
          iclass=null;
        }
        /** Try to see if the installer is with an old style installer
            * COM.garmelix.install.package in the zip/jar file**/
        if (iclass==null) {
          try {
            iclass=loader.loadClass(OLD_INSTALLER_PACKAGE_PREFIX+packageName+CUSTOM_INSTALLER_CLASS_NAME);
            // oldStyle sends control to the BaseInstaller branch below instead of the Installable
            // one.
            oldStyle=true;
          }
          catch(ClassNotFoundException ignored) {
            iclass=null;
          }
        }
    
        if (iclass==null) {
          /**If CustomInstaller class has not been found
            * try to find it under standard package**/
          
          try {
            iclass=loader.loadClass(INSTALLER_PACKAGE_PREFIX+INSTALLER_STANDARD_PACKAGE+CUSTOM_INSTALLER_CLASS_NAME);
          } 
          catch (ClassNotFoundException ignored) {
            iclass=null;
          }
        }
        if (iclass==null) {  
              // try again, old location of standard package
          iclass=loader.loadClass(OLD_INSTALLER_PACKAGE_PREFIX+INSTALLER_STANDARD_PACKAGE+CUSTOM_INSTALLER_CLASS_NAME);
          oldStyle=true;
        }

          // indicate which version of the smart client API is available

        packageProperties.put("smartclient.version",Integer.toString(2));

        if (oldStyle==false) {
             /** Create custom installer object and initialize it. **/
            /** And call the method specified by mode.		**/
          Installable installer = (Installable)iclass.newInstance();
          installer.setSharedFileManager(sharedFileMgr);
          installer.setPackageProperties(packageProperties);
          installer.setStartupProperties(startupProperties);
          installer.setPackageName(packageName);
          installer.setFileName(externalPackageName);
          installer.setPathName(pathName);
          installer.setReporter(reporter);
        
          switch (mode) {
            case INSTALL_MODE:
              installer.install();
              // Install-type and verify modes collect the installer's requested classpath; the
              // uninstall modes leave additionalClasspath as it was.
              additionalClasspath=installer.getClassPath();
              break;
            case UPGRADE_INSTALL_MODE:
              installer.upgradeInstall();
              additionalClasspath=installer.getClassPath();
              break;
            case VERIFY_MODE:
              result = installer.verify();
              additionalClasspath=installer.getClassPath();
              break;
            case UNINSTALL_MODE:
              installer.uninstall();
              break;
            case UPGRADE_UNINSTALL_MODE:
              installer.upgradeUninstall();
              break;
          } // switch
          // An unrecognised mode runs no installer method, but the reboot flag is still copied.
          rebootRequired=installer.rebootRequired();
        }
        else {  

          /** old style install classes
            * already know which installer to call based on previous lookups**/

          SmartClient.setOldMode();
          // Old-style installers receive only the file manager, package name and properties, and
          // use uninstallForUpgrade for the upgrade uninstall half.
          BaseInstaller installer=(BaseInstaller)iclass.newInstance();
          installer.setSharedFileManager(sharedFileMgr);
          installer.setPackageName(packageName);
          installer.setPackageProperties(packageProperties);
          switch (mode) {
            case INSTALL_MODE:
            case UPGRADE_INSTALL_MODE:
              installer.install();
              additionalClasspath=installer.getClassPath();
              break;
            case VERIFY_MODE:
              result = installer.verify();
              additionalClasspath=installer.getClassPath();
              break;
            case UNINSTALL_MODE:
              installer.uninstall();
              break;
            case UPGRADE_UNINSTALL_MODE:
              installer.uninstallForUpgrade();
              break;
          } // switch
          rebootRequired=installer.rebootRequired();
        } // if

      } // if
      // Read whether or not an installer ran; once set for this item, the flag is never turned off
      // again.
      String perm=packageProperties.getProperty("classpathpermanent");
      if (perm != null && perm.equalsIgnoreCase("true"))
      classPathPermanent = true;

    }
  catch (ClassNotFoundException e) {
    // externalPackageName is null only when the failure came before the file name was derived.
    if (externalPackageName != null) {
      reporter.reportStatus(Reporter.NO_CUSTOM_INSTALLER,new String[] {externalPackageName});
    }
    else
      reporter.reportStatus(Reporter.NO_CUSTOM_INSTALLER,new String[] {"file name unavailable"});
  }
  catch (Exception e) {
    reporter.reportException(e);
  }
  // Runs after either handler, so every call that starts processing also reports the end of that
  // file.
  reporter.reportStatus(Reporter.END_PROCESSING_FILE,new String[] {externalPackageName});
  return result;
}
}
