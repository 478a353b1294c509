package COM.garmelix.install.configurationmanager;

import install.SharedFileManager;
import install.SystemTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Base class for package installers. Set the properties, the package name and the
 * SharedFileManager before calling install or uninstall. The archive helpers find
 * "<symposium.home>/lib/<packageName>.zip", or the .jar of the same name if the .zip is absent.
 */
public abstract class BaseInstaller {
    
    /**
     * The property values for this package.
     */
    protected Properties packageProperties;

    /**
     * The package name of this package.
     */
    protected String packageName;

    /**
     * Set to true if this installer requires a system reboot for the installation
     * to be successful.
     */
    private boolean reboot = false;

    /**
     * The buffer size (in bytes) for reading bytes from an archive file per read method invocation.
     */
    protected static final int COPY_BUFFER_SIZE = 16384;
    
    /**
     * Performs the installation work of this package.
     */
    public abstract void install();

    /**
     * 
     * @return a boolean to indicate whether this installer has completely and
     * successfully installed its package.
     */
    public abstract boolean verify();

    public abstract void uninstall();
    
    
    /**
     * Sets the property values for this package.
     */
    public void setPackageProperties(Properties properties) {
        this.packageProperties = properties;        
    }

    /**
     * Sets the package name of this package.
     */
    public void setPackageName(String name) {
        this.packageName = name;        
    }
    
    /**
     * If the installation requires a system reset after the completion of the installation,
     * it must call this method.
     */
    protected void setReboot() {
        // The flag can only be raised. No method clears it.
        reboot = true;
    }
    
    /**
     * This method deletes all the empty sub-directories from the directory
     * specified, and the directory itself if it ends up empty.
     */
    protected void deleteEmptyDirectories(File directory) {
        String[] subfileList;
        
        subfileList = directory.list();
        if(subfileList == null || subfileList.length == 0) {
            directory.delete();
            return;
        }

        // Children are pruned before the parent is listed again. For empty a\b\c this removes c,
        // then b, then a. Plain files are left in place.
        for(int i=0;i<subfileList.length;i++) {
            File f;
            f = new File(directory, subfileList[i]);
            if(f.isDirectory()) {
                deleteEmptyDirectories(f);
            }
        }

        // The list is taken again because the first listing still names subdirectories that the
        // recursion may have removed.
        subfileList = directory.list();
        if(subfileList == null || subfileList.length == 0) {
            directory.delete();
        }
    }
    
    /**
     * @return a boolean to indicate whether a reboot is required or not.
     */
    public boolean rebootRequired() {
        return reboot;
    }
    
    /**
     * The class path entries added by this installer, delimited by File.pathSeparator,
     * or null if none were added.
     */
    private StringBuffer classpath = null;
    
    /**
     * Entries are joined with File.pathSeparator. getClassPath stays null until the first call.
     * Adding "a.jar" then "b.jar" gives "a.jar;b.jar" on Windows.
     */
    protected void addToClassPath(String path) {
        if(classpath == null) {
            classpath = new StringBuffer();
        } else {
            classpath.append(File.pathSeparator);
        }
        
        classpath.append(path);
    }
    
    /**
     * @return the current classpath set by this class, or null if none was set.
     */
    public String getClassPath() {
        if(classpath != null) {
            return classpath.toString();
        }
        
        return null;
    }
    
    /**
     * Returns the value of the environment variable passed in.
     */
    protected static String getEnvironmentVariable(String variableName) {
        return SystemTools.getEnvironmentVariable(variableName);
    }
    
    /**
     * Sets the value of the environment variable passed in.
     */
    protected static void setEnvironmentVariable(String variableName, String value) {
        SystemTools.setEnvironmentVariable(variableName, value);
    }
    
    /**
     * Reduces the reference count for a set of files.
     */
    protected void decrementFileReference(String[] files) {
        for(int i=0; i < files.length; i++) {
            decrementFileReference(files[i]);
        }
    }

    /**
     * Raises the reference count for a file.
     */
    protected void incrementFileReference(String file) {
        // Requires setSharedFileManager to have been called first.
        sharedFileManager.increment(file);
    }

    /**
     * Reduces the reference count for a file.
     */
    protected void decrementFileReference(String file) {
        // Requires setSharedFileManager to have been called first.
        sharedFileManager.decrement(file);
    }
    
    /**
     * Passes the installer a reference to the SharedFileManager used for managing
     * the reference count on common files.
     */
    private SharedFileManager sharedFileManager;
    public void setSharedFileManager(SharedFileManager sharedFileManager) {
        this.sharedFileManager = sharedFileManager;
    }
    
    /**
     * Deletes a value contained in the registry based on the key and value identifiers supplied.
     */
    public static void deleteRegistryValue(String key, String subkey, String value) {
        SystemTools.deleteRegistryValue(key, subkey, value);
    }
    
    /**
     * Writes a string to a registry path and value.
     */
    public static void writeRegistryString(String key, String subkey, String value, String data) {
        SystemTools.writeRegistryString(key, subkey, value, data);
    }

    /**
     * @return true if path resolves to a location below the directory.
     */
    private static boolean isWithinDirectory(String directory, String path) throws IOException {
        // Resolves both paths and accepts only paths strictly below the directory. The separator
        // is appended first so that "C:\pkg" does not accept "C:\pkgx\y". Canonicalizing removes
        // "..", so "C:\pkg\..\win\a.dll" becomes "C:\win\a.dll" and is rejected. The directory
        // itself is rejected too. The IOException from canonicalizing reaches the callers' catch
        // blocks.
        String base = new File(directory + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }
 

    /**
     * This utility method extracts the file named by fileToExtract from the archive archiveToOpen
     * into the directory targetDirectory.
     * 
     * @param targetDirectory - the String representation of the directory to which to extract the file
     * @param archiveToOpen - the String representation of the path of the archive file
     * @param fileToExtract - the String representation of the file in the archive which is to be extracted.
     * 
     * @return a String representation of the path of the extracted file, null if there was a failure.
     */
    public static String unzipFile(String targetDirectory, String archiveToOpen, String fileToExtract) {
        String newfile = null;
        
        try {            
            InputStream zipInputStream = null;
            String fileNameToExtract = null;
            
            File newDirectory;

            //create the path to the proper archive file
            File archiveFile = null;
            archiveFile = new File(archiveToOpen);
            // The archive is checked before mkdirs, so a missing archive leaves the target
            // untouched.
            if(!archiveFile.exists()) {
                System.out.println("No file found by name " + archiveToOpen);
                return null;
            }
            
            //make the target directory
            newDirectory = new File(targetDirectory);
            newDirectory.mkdirs();
            
            //open the zip file
            ZipFile zipFile = new ZipFile(archiveFile);
            
            ZipEntry zipEntry = zipFile.getEntry(fileToExtract);
            if(zipEntry == null) {
                System.out.println("No entry by name " + fileToExtract + " in archive file " + archiveFile.toString());
                zipFile.close();
                return null;
            }
            
            //get the input stream for reading the zip entry
            zipInputStream = zipFile.getInputStream( zipEntry );
            
            //extract the file name only
            int lastSeparator = Math.max(fileToExtract.lastIndexOf('/'), fileToExtract.lastIndexOf(File.separatorChar));
            // Keeps only the text after the last '/' or separator, so the file is written flat into
            // targetDirectory. For example, "bin/tool.exe" and "bin\tool.exe" become "tool.exe" on
            // Windows. A name with no separator is used whole.
            if(lastSeparator == -1) {
                fileNameToExtract = fileToExtract;
            }
            else {
                fileNameToExtract = fileToExtract.substring(lastSeparator + 1);
            }
            
            //create the output file
            newfile = targetDirectory + File.separator + fileNameToExtract;
            // Catches names that still escape after splitting, such as "..", which resolves to the
            // parent of targetDirectory.
            if (!isWithinDirectory(targetDirectory, newfile)) {
                System.out.println("Entry " + fileToExtract + " lies outside of " + targetDirectory);
                zipInputStream.close();
                zipFile.close();
                return null;
            }
            FileOutputStream fileOutputStream = new FileOutputStream( newfile );
            
            //initialize buffer size and read from zip to new file
            byte[] b = new byte[ COPY_BUFFER_SIZE ];
            int len = 0;
            
            try {
                while ( (len = zipInputStream.read( b, 0, COPY_BUFFER_SIZE )) != -1 ) {
                    fileOutputStream.write(b, 0, len);
                }
            }
            finally {
                zipFile.close();
                fileOutputStream.close();
                zipInputStream.close();
            }
        } catch ( Exception fatal ) {            
            // Any exception, including a path that cannot be resolved, is printed and turned into
            // a null result.
            fatal.printStackTrace();
            return null;
        }

        return newfile;
    }

    /**
     * This utility method extracts the file named by fileToExtract from this package's archive
     * into the directory targetDirectory.
     * 
     * @param targetDirectory - the String representation of the directory to which to extract the file
     * @param fileToExtract - the String representation of the file in the archive which is to be extracted.
     * 
     * @return a String representation of the path of the extracted file, null if there was a failure.
     */
    protected String unzipSingleFile(String targetDirectory, String fileToExtract) {
        String newfile = null;
        
        try {            
            InputStream zipInputStream = null;
            String fileNameToExtract = null;
            
            File newDirectory;

            //create the path to the proper archive file
            String archiveToOpen = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".zip";
            // The .zip takes precedence. The .jar is used only when no .zip exists.
            String optionalArchive = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".jar";
            
            File archiveFile = null;
            archiveFile = new File(archiveToOpen);
            if(!archiveFile.exists()) {
                archiveFile = new File(optionalArchive);
                if(!archiveFile.exists()) {
		    System.out.println("No file found by name " + archiveToOpen + " or " + optionalArchive + ".");
		    return null;
                }
            }
            
            //make the target directory
            newDirectory = new File(targetDirectory);
            newDirectory.mkdirs();
            
            //open the zip file
            ZipFile zipFile = new ZipFile(archiveFile);
            
            ZipEntry zipEntry = zipFile.getEntry(fileToExtract);
            if(zipEntry == null) {
                System.out.println("No entry by name " + fileToExtract + " in archive file " + archiveFile.toString());
                zipFile.close();
                return null;
            }
            
            //get the input stream for reading the zip entry
            zipInputStream = zipFile.getInputStream( zipEntry );
            
            //extract the file name only
            int lastSeparator = Math.max(fileToExtract.lastIndexOf('/'), fileToExtract.lastIndexOf(File.separatorChar));
            if(lastSeparator == -1) {
                fileNameToExtract = fileToExtract;
            }
            else {
                fileNameToExtract = fileToExtract.substring(lastSeparator + 1);
            }
            
            //create the output file
            newfile = targetDirectory + File.separator + fileNameToExtract;
            if (!isWithinDirectory(targetDirectory, newfile)) {
                System.out.println("Entry " + fileToExtract + " lies outside of " + targetDirectory);
                zipInputStream.close();
                zipFile.close();
                return null;
            }
            FileOutputStream fileOutputStream = new FileOutputStream( newfile );
            
            //initialize buffer size and read from zip to new file
            byte[] b = new byte[ COPY_BUFFER_SIZE ];
            int len = 0;
            
            try {
                while ( (len = zipInputStream.read( b, 0, COPY_BUFFER_SIZE )) != -1 ) {
                    fileOutputStream.write(b, 0, len);
                }
            }
            finally {
                fileOutputStream.close();
                zipInputStream.close();
                zipFile.close();
            }
        } catch ( Exception fatal ) {            
            fatal.printStackTrace();
            return null;
        }

        return newfile;
    }
    
    /**
     * This utility method extracts all files that are in this package's archive into the directory
     * indicated by the argument targetDirectory
     * 
     * @param targetDirectory is the canonical path to the directory into which the unzipArchive() method will extract all files
     * in the package's archive.  No directory separator characters need to be appended to the path.
     */
    protected void unzipArchive(String targetDirectory) {
        ZipInputStream zipInput = null;
        try {            
            File f;
            String newfile = null;

            //create the path to the proper archive file
            String archiveToOpen = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".zip";
            String optionalArchive = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".jar";
            
            File archiveFile = null;
            archiveFile = new File(archiveToOpen);
            if(!archiveFile.exists()) {
                archiveFile = new File(optionalArchive);
                if(!archiveFile.exists()) {
		    System.out.println("No file found by name " + archiveToOpen + " or " + optionalArchive + ".");
		    return;
                }
            }
            
            //create the target directory
            f = new File(targetDirectory);
            f.mkdirs();
            
            //open the zip file
            zipInput = new ZipInputStream(new FileInputStream(archiveFile));
            
            ZipEntry zipEntry;
            byte[] buffer = new byte[COPY_BUFFER_SIZE];

            while ((zipEntry = zipInput.getNextEntry()) != null) {
                // Zip names use '/', converted to the separator that joins the target. The
                // containment check runs before the name filter, so escaping entries are skipped
                // whatever their name.
                newfile = targetDirectory + File.separator + zipEntry.getName().replace('/', File.separatorChar);
                if (!isWithinDirectory(targetDirectory, newfile)) {
                    System.out.println("Skipping entry " + zipEntry.getName() + " outside of " + targetDirectory);
                    continue;
                }

                //this prevents the CustomInstaller class from being unzipped to disk
                    if( !zipEntry.getName().equals("package.properties") &&
                    !zipEntry.getName().equals("COM/garmelix/install/packages/" + packageName + "/CustomInstaller.class") &&
                    !zipEntry.getName().equals("COM/garmelix/install/packages/standard/CustomInstaller.class")) 
                {
                    // Only entries that pass the filter above are written and counted.
                    // package.properties and the CustomInstaller classes are never put on disk
                    // here.
                    if (zipEntry.isDirectory()) {
                        // strip the trailing separator and create the directory
                        (new File(newfile.substring(0, newfile.length() - 1))).mkdirs();
                    }
                    else {
                        //create the output file, and its folder, which the archive need not name
                        new File(newfile).getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream( newfile );
                        
                        //read from zip to new file
                            int len = 0;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this copies one entry. getNextEntry then moves on.
                        try {
                            while ( (len = zipInput.read( buffer, 0, COPY_BUFFER_SIZE )) != -1 ) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        }
                        finally {
                            fileOutputStream.close();
                        }
                        
                        // Each extracted file gets one reference. uninstallArchive lowers the
                        // count once per file entry still on disk, so both methods must walk the
                        // same archive.
                        incrementFileReference(newfile);
                    }
                }
            }
            
            // Only the COM subtree is pruned. Directory entries for the filtered class packages
            // can leave empty folders there.
            zipInput.close();
            
            //get rid of empty directories under the COM root
            deleteEmptyDirectories(new File(targetDirectory + File.separator + "COM"));
        } catch ( Exception fatal ) {
            fatal.printStackTrace();
            try {
                if (zipInput != null) zipInput.close();
            } catch (IOException closeFailure) {
            }
        }
    }

    /**
     * This utility method decrements the reference count of every file of this package's archive
     * found under targetDirectory and then removes the empty directories.
     * 
     * @param targetDirectory is the canonical path to the directory into which the unzipArchive() method extracted the files
     * in the package's archive.  No directory separator characters need to be appended to the path.
     */
    protected void uninstallArchive(String targetDirectory) {
        ZipFile zipFile = null;
        try {            

            String newfile = null;
            
            //create the path to the proper archive file
            String archiveToOpen = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".zip";
            String optionalArchive = System.getProperty("symposium.home") + File.separator + "lib" + File.separator + this.packageName + ".jar";
            
            File archiveFile = null;
            archiveFile = new File(archiveToOpen);
            if(!archiveFile.exists()) {
                archiveFile = new File(optionalArchive);
                if(!archiveFile.exists()) {
		    System.out.println("No file found by name " + archiveToOpen + " or " + optionalArchive + ".");			
		    return;
                }
            }

            //open the zip file
            zipFile = new ZipFile(archiveFile);                
            Enumeration entries = zipFile.entries();
            
            ZipEntry zipEntry;

            while (entries.hasMoreElements()) {
                zipEntry = (ZipEntry)entries.nextElement();
                newfile = targetDirectory + File.separator + zipEntry.getName().replace('/', File.separatorChar);

                // Directory entries and paths outside the target are not counted. Files already
                // gone from disk are not decremented.
                if (!zipEntry.isDirectory() && isWithinDirectory(targetDirectory, newfile)) {
                    File file = new File(newfile);
                    if(file.exists()) {
                        //decrement the reference to the file
                        decrementFileReference(file.toString());
                    }
                }
            }
            
            // The archive is closed before pruning. Pruning starts at targetDirectory, which is
            // itself deleted if it ends up empty.
            zipFile.close();
            zipFile = null;
            
            //get rid of empty directories under the target directory
            deleteEmptyDirectories(new File(targetDirectory));
        } catch ( Exception fatal ) {
            fatal.printStackTrace();
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException closeFailure) {
            }
        }
    }
    
    /**
     * Uninstalls this package ahead of an upgrade install.
     */
    public void uninstallForUpgrade() {
        // Defaults to a plain uninstall. Subclasses may override this for upgrades.
        uninstall();
    }

}
