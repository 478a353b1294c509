/*
 * Base for package installers. A subclass implements install and uninstall, and the item that
 * loads it first injects the archive path, package and file names, properties, reporter and shared
 * file manager through package-private setters. Its helpers copy files out of the archive and
 * count each copied file in the shared file manager, and unextractAll lowers those counts for the
 * same entry paths. Classpath entries and the reboot flag set by a subclass are read back by the
 * caller after the mode method returns. setPackageProperties also derives an upgrade mode and a
 * numeric version from the "version" property.
 */
package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installable objects should inherit from this class.
 **/

 public abstract class Installable {
/* mode types*/
protected static final int NEVER_UPGRADE=1;
protected static final int ALWAYS_UPGRADE=2;
protected static final int NORMAL_UPGRADE=3;
protected String packageName;
protected String pathName;
protected String fileName;

protected Reporter reporter=null;
protected SharedFileManager sharedFileMgr=null;
private StringBuffer classpath=null;
protected Properties packageProperties;
protected Properties startupProperties;
protected int mode;
protected int version;
private static int BUFFER_SIZE=65536;
private boolean reboot=false;

/**
 * Copies every archive entry under extractRoot except this package's CustomInstaller class and
 * package.properties, and increments the shared count of each file written. On any exception it
 * closes the archive and returns false; files already written stay in place.
 */
protected boolean extractAll(String extractRoot) {
  ZipInputStream zis=null;
  try {
    File f=new File(extractRoot);
    f.mkdirs();
    zis=new ZipInputStream(new FileInputStream(pathName));
    ZipEntry ze;
    byte[] buf=new byte[BUFFER_SIZE];
    int n;
    while ((ze=zis.getNextEntry())!=null) {
      String fileName=ze.getName();
      File uncomp=new File(extractRoot+File.separator+fileName);
      // Entries whose canonical path leaves extractRoot, such as names containing "..", are
      // skipped without error.
      if (!isInsideRoot(extractRoot,uncomp)) {
        continue;
      }
      if (ze.isDirectory()) {
        uncomp.mkdirs();
      }
      else {
        if (!(fileName.equals("install/packages/"+packageName+"/CustomInstaller.class") || fileName.equals("package.properties"))) {
          // the archive need not name the file's folder
          uncomp.getParentFile().mkdirs();
          FileOutputStream fos=new FileOutputStream(uncomp);
          try {
            while ((n=zis.read(buf,0,BUFFER_SIZE))!=-1) {
              fos.write(buf,0,n);
            }
          }
          finally {
            fos.close();
          }
          // The counted path is the root joined with the entry name, the same form that
          // unextractAll decrements.
          sharedFileMgr.increment(extractRoot+File.separator+fileName);
        }
      }
    }
    zis.close();
    // The root's install folder, where the excluded installer class would have gone, is passed to
    // deleteEmptyDirectories.
    SystemTools.deleteEmptyDirectories(new File(extractRoot+File.separator+"install"));
    return true;
  }
  catch (Exception e) {
    closeArchive(zis);
    return false;
  }

}

public boolean verify() {
  return true;
}

void setPathName(String pathname) {
  pathName=pathname;
}

public abstract void uninstall();
void setReporter(Reporter rpt) {
  reporter= rpt;
}

/**
 * Sets the package properties read from the package.properties file.
 * @param properties The package.properties read.
 **/

void setPackageProperties(Properties properties)  {
  packageProperties= properties;
  // A missing version gives NEVER_UPGRADE; "*" or any unparsable value gives ALWAYS_UPGRADE; a
  // number gives NORMAL_UPGRADE and stores it, so " 7 " becomes version 7.
  String value = properties.getProperty("version");
  if (value == null) {
    mode = NEVER_UPGRADE;
  }
  else if (value.equalsIgnoreCase("*"))
    mode = ALWAYS_UPGRADE;
  else {
    mode = NORMAL_UPGRADE;
    try {
      version = Integer.parseInt(value.trim());
    }
    catch (Exception e) {
      mode = ALWAYS_UPGRADE;
    }
  }
}

 protected void setReboot() {
  reboot=true;
}

/**
 * Sets the package name of the package.
 * @param name The name of the packages as defined by the ZIP or JAR.
 **/

void setPackageName(String name) {
  packageName=name;
}

boolean rebootRequired() {
  return(reboot);
}

/**
 * Entries build up in call order, joined by the path separator: a.jar then b.jar gives a.jar, a
 * separator, then b.jar.
 */
protected void addToClassPath(String entry) {
  if (classpath==null) {
    classpath=new StringBuffer();
  }
  else {
    classpath.append(File.pathSeparator);
  }
  classpath.append(entry);
}

public abstract void install();

/**
 * By default the upgrade halves just run install and uninstall; subclasses override them to behave
 * differently.
 */
public void upgradeInstall() {
  install();
}

public void upgradeUninstall() {
  uninstall();
}

 void setSharedFileManager(SharedFileManager manager) {
  sharedFileMgr=manager;
}

 void setStartupProperties(Properties properties) {
  startupProperties=properties;
}

protected boolean extract(String source,String destinationDir)  {
  return extract(source,destinationDir,false);
}

/**
 * After a successful unzip, and when a file manager is set, the counted path is destinationDir
 * plus the last "/"-separated part of source. For example, source lib/x.dll and destination dir d
 * give d + separator + x.dll. An unzip that returns false still yields true; only an IOException
 * gives false.
 */
protected boolean extract(String source,String destinationDir, boolean subdirs) {
  try {
    if (SystemTools.unzipFile(pathName,source,destinationDir, subdirs)) {
      if (sharedFileMgr != null) {
        int pos=source.lastIndexOf('/');
        String fileName;
        if (pos==-1) { 
          fileName=source;
        }
        else {
          fileName=source.substring(pos+1);
        }
        String destFilePath=destinationDir+File.separator+fileName;
        sharedFileMgr.increment(destFilePath);
      }
    }
    return true;
  }
  catch (IOException e) {  
    reporter.reportStatus("Couldn't extract file:"+destinationDir+
                          File.separator+source);
    reporter.reportException(e);
    e.printStackTrace(reporter.getPrintWriter());
    return false;
  }
}

/**
 * A trailing separator is added to the canonical root, so a sibling folder such as /opt/app2 does
 * not count as inside /opt/app.
 */
private static boolean isInsideRoot(String root, File target) throws IOException {
  String base=new File(root+File.separator).getCanonicalPath();
  if (!base.endsWith(File.separator)) {
    base=base+File.separator;
  }
  return target.getCanonicalPath().startsWith(base);
}

/**
 * Drops every '.' character, so 5.1.2 becomes 512.
 */
private String removeDots(String in) {
  StringBuffer sb=new StringBuffer();
  int l=in.length();
  for (int i=0;i<l;i++) {
    char c=in.charAt(i);
    if (c!='.') {
      sb.append(c) ;
    }
  }
  
  return sb.toString();
}

/**
 * Decrements the shared count for each file entry that resolves inside the root, then removes
 * empty directories from the whole root. Returns false, after closing the archive, if reading
 * fails.
 */
protected boolean unextractAll(String extractRoot) {
  ZipInputStream zis=null;
  try {
    zis=new ZipInputStream(new FileInputStream(pathName));
    ZipEntry ze;
    while ((ze=zis.getNextEntry())!=null) {
      String fileName=ze.getName();
      File uncomp=new File(extractRoot+File.separator+fileName);
      if (!ze.isDirectory() && isInsideRoot(extractRoot,uncomp)) {
        sharedFileMgr.decrement(extractRoot+File.separator+fileName);
      }
    }
    zis.close();
    SystemTools.deleteEmptyDirectories(new File(extractRoot));
    return true;
  }
  catch (Exception e) {
    closeArchive(zis);
    return false;
  }
}

/**
 * Closes an archive that a failure left open, so that it can be replaced or deleted.
 */
private static void closeArchive(ZipInputStream zis) {
  try {
    if (zis!=null) zis.close();
  }
  catch (IOException e) {
  }
}



/**
 * Returns the file's version string with its dots removed, or null when SystemTools returns none.
 */
protected String getFileBuildNum(String exefile) {
  String rc=null;
    
  String result=SystemTools.getFileVersion(exefile);
  if (result != null) {
    rc=removeDots(result);
  }
  return rc;
}

String getClassPath() {
  if (classpath==null) {
    return null;
  }
  else {
    return classpath.toString();
  }
}
void setFileName(String name) {
  fileName=name;
}
}
