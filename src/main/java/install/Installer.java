/*
 * Walks every file in the lib folder under the home directory and runs each file's custom
 * installer in the requested mode, using one InstallItem per file. In install and verify modes it
 * merges the reboot flags and joins each item's classpath addition into one string for the caller.
 * In uninstall mode it deletes each processed file except the installer jar and the resource jars.
 * verify, install and uninstall each report the mode before handing off to doInstallTask.
 */
package install;

import java.io.File;
import java.util.Properties;

final class Installer {

private static final String LIB_DIR_NAME="lib";
  /** the executable jar file of the installer **/
    private static final String SMARTCLIENT_JAR="installer.jar";
 
    private static final String PREFIX_SMARTCLIENT_RESOURCES_JAR = "installerresources";
  
    /**
     * name of the jar file left by an older version;
     * it is skipped when scanning the lib directory
     */
    private static final String OLD_SMART_CLIENT_JAR = "smartclient.zip";

    /** an agenda zip file that is downloaded as a file to lib directory **/
    private static final String DOWNLOADED_AGENDA_ZIP = "downloadedagenda.zip";
  
private SmartClient smartClient;
private Reporter reporter;
private String sympHome;
private SharedFileManager sharedFileMgr;
private boolean rebootRequired;
private Properties startupProperties;
Installer(SmartClient client) {
  smartClient=client;
  reporter=Reporter.getInstance();
  sharedFileMgr=SharedFileManager.getInstance();
  // Read once here; the lib folder path is built from it.
  sympHome=System.getProperty("symposium.home");
  rebootRequired=false;
}

 String verify() {
  reporter.reportStatus(Reporter.VERIFY_MODE_INITIATED);
  return doInstallTask(InstallItem.VERIFY_MODE);
}

 void uninstall() {
  reporter.reportStatus(Reporter.UNINSTALL_MODE_INITIATED);
  doInstallTask(InstallItem.UNINSTALL_MODE);
}

boolean rebootRequired() {
  return rebootRequired;
}

String install() {
  reporter.reportStatus(Reporter.INSTALL_MODE_INITIATED);
  return doInstallTask(InstallItem.INSTALL_MODE);
}

void setStartupProperties(Properties properties) {
  startupProperties=properties;
}


 void refresh() {
  verify();
}

/** installs local package containers.**/

String doInstallTask(int mode) {
  // Returns the joined classpath: an empty string when nothing was added or lib is absent, or null
  // when the client reports cancellation partway through.
  boolean firstClasspathEntry=true;
  StringBuffer newClassPath=new StringBuffer();

  String libDirName=sympHome+File.separator+LIB_DIR_NAME;
  File libDir=new File(libDirName);
  if (libDir.exists()) { 
	String list[]=libDir.list();
    for (int i=0;i<list.length;i++) {
      // The old client archive is neither run nor deleted.
      if (list[i].equalsIgnoreCase(OLD_SMART_CLIENT_JAR))
        continue;
      File f=new File(libDir,list[i]);
      InstallItem item=new InstallItem(f);
      item.setStartupProperties(startupProperties);
	  
      // The downloaded agenda zip gets no installer call, so it adds nothing to the classpath, but
      // uninstall mode still deletes it.
      if (!list[i].equalsIgnoreCase (DOWNLOADED_AGENDA_ZIP))
        item.callCustomInstaller(mode);
      
	  
      // Checked after each file, so cancelling stops the loop before the next file is processed.
      if (smartClient.getCancelled()) return null;
      if (mode!=InstallItem.UNINSTALL_MODE) {
        if (item.rebootRequired()) {
          rebootRequired=true;
        }

        String classPathAddition=item.getClassPathAddition();
      
	/**Append class path if not null**/
        if (classPathAddition!=null) {            
          if (firstClasspathEntry) {
            firstClasspathEntry=false;
          }
          else {
            newClassPath.append(File.pathSeparator);
          }
          newClassPath.append(classPathAddition);
        } 
      }
      else {
        // The prefix test ignores case, so a file such as InstallerResources_de.jar is kept.
        if (!list[i].equalsIgnoreCase(SMARTCLIENT_JAR) &&  
	    !(list[i].toLowerCase().startsWith(PREFIX_SMARTCLIENT_RESOURCES_JAR))) {
          reporter.reportStatus("Deleting file: "+f);
          f.delete();
        }
      } // if else
    }
  }
  
  return newClassPath.toString();
}  
}
