package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.jalvovia.HttpCookieManager;
import net.jalvovia.URLStreamHandlerFactory;

/**
 * Main SmartClient processor.  
 *
 */
public final class SmartClient implements ICancelableInstall, Runnable {
	//
	// static member for class configuration
	//
	private static final String PROPERTIES_DIR = "properties";
	private static final String LIB_DIR = "lib";
	private static final String BIN_DIR = "bin";
	private static final String DLL_FILE_NAME = "install.dll";
    private static final String OLD_CLIENT_CLASSNAME = "COM.garmelix.client.Symposium";

	//
	// member variables
	//
	private Reporter				m_reporter = null;	
	private SharedFileManager		m_sharedFileMgr = null;
	private String					m_strArg = null;
	private int						m_nMode = UPDATE;
	private boolean					m_bCancelled = false;
	
	private static boolean				m_bOldMode = false;

	public static Properties packageList = null;
	
	/**
		Used to determine if the install has been cancelled.  The flag is
		checked at critical points in the middle of the install to end it early.

		@return true if the install has been cancelled
	*/
	boolean getCancelled() {
		return m_bCancelled;
	}
	
	public int getInstallMode() {
		return m_nMode;
	}

	public static void setOldMode() {
		m_bOldMode = true;
	}
	
	/**
	 * Constructor.  Saves the arg property class.
	 */
	SmartClient(String arg, Reporter reporter) {
		m_reporter = reporter;
		m_strArg = arg;
		m_nMode = UPDATE;
		m_bCancelled = false;
	}

	/**
		Checks whether the .jar or .zip file of the given package
		exists in the lib directory.
	*/
	public static boolean isPackageInstalled(String packageName) {
		// get the home directory
		String smartclientAppDir = System.getProperty("symposium.home");

		// the .jar file name and the .zip file name are as follows:
		String jarFileName = smartclientAppDir + File.separator + LIB_DIR + File.separator + packageName;
		String zipFileName = jarFileName + ".zip";
		jarFileName += ".jar";

		File jarFile = new File(jarFileName);
		File zipFile = new File(zipFileName);

		if (jarFile.exists() || zipFile.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Given a zip file name passed in, extracts the package.properties
	 * and returns a properties object for use by this object.  This is
	 * a class method.
	 *
	 * @param jarFile The existing .jar file
	 * @return Properties contained in the package properties file
	 */
	static Properties getLocalPackageProperties(File jarFile) {
		// create the properties object to return
		Properties properties = new Properties();
		
		try {
			ZipFile zipFile = new ZipFile(jarFile);
			
			// step 1: extract the file
			ZipEntry zipEntry = zipFile.getEntry("package.properties");
			int nBytesRead = 0;
			int nEntrySize = (zipEntry != null) ? (int)zipEntry.getSize() : 0;
			byte[] ba = new byte[nEntrySize];
			
			if (zipEntry != null) {
				InputStream is = zipFile.getInputStream(zipEntry);
				do {
					nBytesRead += is.read(ba, nBytesRead, nEntrySize - nBytesRead);
				} while (nBytesRead != nEntrySize);
				is.close();
			}
			zipFile.close();

            boolean bGoodDir = true;
			
			// step 2: open the file and parse the properties
			
			// Opening the file is tricky.  We first want to try using 
			// the symposium.home directory, but if this fails, we need
			// to open the file in the temporary directory.
			
			// the temp directory is deleted again at the end
			
			FileOutputStream outFile = null;
			File propertiesFile = null;
			
			File tempDir = new File(System.getProperty("symposium.home") + File.separator + "temp");
			tempDir.mkdirs();

			try {
				// first, try creating and opening the file in the symposium.home directory
				propertiesFile = new File(tempDir, "package.properties");
				// remove a file left over from an earlier run
				propertiesFile.delete();
				outFile = new FileOutputStream(propertiesFile);
			} catch (IOException e) {				
				// removing the file if it already existed
				propertiesFile = new File(SystemTools.getTempPath(), "package.properties");
				propertiesFile.delete();

				outFile = new FileOutputStream(propertiesFile);

                // the tempDir may not be the good directory -- user can't write to it
                bGoodDir = false;
			}

			outFile.write(ba, 0, nEntrySize);
			outFile.close();
			
			// load the package properties
			PropertyInputStream inStream = new PropertyInputStream(propertiesFile);
			properties.load(inStream);	
			inStream.close();
			
			// be sure to delete so that the temp directory can now be deleted too
			propertiesFile.delete();
            if (bGoodDir) tempDir.delete();
		} catch (Exception e) {
			System.out.println("Exception in getLocalPackageProperties: " + e);
		}

		// all done!
		return properties;
	}

	public void done()
		{
		System.exit(1);
		}

	public static void main(String args[])
	{
		
		// only one instance may run at a time
		SystemTools.acquireMutex("CentraSmartClient5");

		System.setSecurityManager(new AllAccessSecurityManager());
		
		m_bOldMode = false;
		Reporter reporter = Reporter.getInstance();
		new SmartClient(args[0], reporter).run();
		System.exit(0);
	}

	public String[] getErrors()
		{
		String strMessage = m_reporter.getLastError();
		if (strMessage == null || strMessage.equals(""))
			return null;
		else
			return new String[] {strMessage};
		}
		
	public void run() {
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());

		// save the shared file database and the cookie jar on exit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				SharedFileManager.getInstance().save();
				HttpCookieManager.getInstance().saveCookies();
			}
		});

		// get the shared file manager
		m_sharedFileMgr = SharedFileManager.getInstance();

		// get the home directory
		String smartclientAppDir = System.getProperty("symposium.home");

		try {
			if (m_strArg.equalsIgnoreCase("install")) {
				// set the mode
				m_nMode = INSTALL;
	
				// the first step to the install is to remove all entries out of the database
				m_sharedFileMgr.removeAll();
	
				// perform an install
				Installer installer = new Installer(this);
				String strClassPath  = installer.install();

				// just return on cancel
				if (m_bCancelled) return;
				
				// complete install; notify user and save the database
				m_reporter.reportStatus(Reporter.STATUS_CLASSPATH, new String[] {strClassPath});
				m_sharedFileMgr.save();
				if (m_bCancelled) return;

				// exit here
				return;
	
			} else if (m_strArg.equalsIgnoreCase("refresh")) {
				// set the mode
				m_nMode = UPDATE;
				
				Installer installer = new Installer(this);
				installer.refresh();
					
				// just return on cancel
				if (m_bCancelled) return;
				return;
									
			} else if (m_strArg.equalsIgnoreCase("uninstall")) {
				// set the mode
				m_nMode = UNINSTALL;
	
				// perform an uninstall
				// do not clear the shared file manager as 'remove' cleans the
				// databases up for us
				Installer installer = new Installer(this);
				installer.uninstall();
				
				// just return on cancel
				if (m_bCancelled) return;

				// job specific cleanup at the end of Uninstall mode only.

				// delete the shared file database
				m_sharedFileMgr.deleteDatabaseFile();
	
				// delete the DLL file too
				new File(new StringBuffer().append(smartclientAppDir).append(File.separator)
					.append(BIN_DIR).append(File.separator).append(DLL_FILE_NAME).toString()).delete();
	
				// delete the Symposium SmartClient log file if available
				m_reporter.deleteLogFile();

				// delete all the install scripts that are in this uninstall directory
				File compDirFile = new File(smartclientAppDir + File.separator + "components");
				if (compDirFile.exists()) {
					String strFiles [] = null;
					String strFilename = null;

					// list the components
					strFiles = compDirFile.list();
					for (int nFile = 0; nFile < strFiles.length; ++nFile) {
						strFilename = strFiles[nFile];
						(new File(compDirFile, strFilename)).delete();
					}

					// now delete the directory itself
					compDirFile.delete();
				}

				// finally, clean up whatever else remains; the home itself is refused, so its
				// folders are handed over one by one
				File[] homeFiles = new File(smartclientAppDir).listFiles();
				for (int nFile = 0; nFile < homeFiles.length; ++nFile) {
					if (homeFiles[nFile].isDirectory())
						SystemTools.deleteEmptyDirectories(homeFiles[nFile]);
				}
				return;
			} else {
				// initial boot of a new group.  treat
				// as if a refresh.
				m_nMode = UPDATE;
	
				// arg is properties file name
				File file = new File(m_strArg);
	
				// check for the properties file
				if (!file.exists()) {
					m_reporter.reportError(Reporter.FILE_NOT_FOUND, new String[] { m_strArg});
				} else {
					// read the properties file
					Properties properties = new Properties();
					FileInputStream fileIn = new FileInputStream(file);
					PropertyInputStream fileInput = new PropertyInputStream(fileIn);
					try {
						properties.load(fileInput);
					}
					finally {
						fileInput.close();
						fileIn.close();
					}
	
					// initialize the resourcebundle dependent stuff
					ResourceFinder.setDefaultLocale((String)properties.get("session.locale"));
					
					// just return on cancel
					if (m_bCancelled) return;
	
					boolean useSiteMinder= false;
					String strSMTokenName = "";
					String strSMTokenValue = "";
					if (properties.getProperty("session.SiteMinderHeaders") != null) {
						useSiteMinder = true;
						strSMTokenName = properties.getProperty("session.SiteMinderHeaders");
						strSMTokenValue = properties.getProperty("session.SiteMinderValues", "");
					}
					
					if (useSiteMinder) {
						// Add this new attribute to the system properties
						Properties props = System.getProperties();
						props.put(strSMTokenName,strSMTokenValue);
						System.setProperties(props);
					}			
	
					// ugly return code for now
					String strClassPath  = "";
	
					boolean rebootRequiredByThisProcess = false;
					
					// Does the file have a config URL?
					String strConfigURL = properties.getProperty("smartclient.configURL");
					
					// if it has a config URL, use the Updater otherwise use the
					// Installer to verify the current run-time environment
					if (strConfigURL != null) {
						Updater updater = new Updater(m_strArg, this);
						updater.setStartupProperties(properties);
						strClassPath  = updater.processPackageList(strConfigURL);
	
						if (!m_bCancelled && updater.getRestartNecessary()) {
							SystemTools.exec(new String[] {new StringBuffer().append(smartclientAppDir).append(File.separator)
								.append(BIN_DIR).append(File.separator).append("launcher.exe").toString(),
								m_strArg}, false /*bWaitForExec*/);						
							return;
						} else {
							// delete download.properties (initialized in getDownloadFileList)
							new File(new StringBuffer().append(smartclientAppDir).append(File.separator)
								.append(PROPERTIES_DIR).append(File.separator)
								.append("download.properties").toString()).delete();						
						}
						
						// just return on cancel
						if (m_bCancelled) return;
						
						rebootRequiredByThisProcess = updater.rebootRequired();
					} else {
						Installer installer = new Installer(this);
						installer.setStartupProperties(properties);
						strClassPath  = installer.verify();
						rebootRequiredByThisProcess = installer.rebootRequired();
						
						// just return on cancel
						if (m_bCancelled) return;
					}
					
					// if a reboot is required, ask the user whether it
					// should be performed now, and do it
					if (rebootRequiredByThisProcess) {
						String strQuestion = ResourceFinder.getString("confirm.reboot.string");
						int nRet = SystemTools.messageBox(ResourceFinder.getString("common.appTitle.string"), strQuestion, SystemTools.MB_YESNO);
						if (nRet == SystemTools.IDYES)
							if (SystemTools.reboot() == false) {
								m_reporter.reportError(Reporter.UNABLE_TO_REBOOT);
							}
					}
	
					// also just return on cancel
					if (m_bCancelled) return;

					// Use the properties we have in hand to look up the class
					// to start.
	
					String strClassName = properties.getProperty("smartclient.launchClass");

					Launcher launcher = new Launcher();
					if (strClassName != null) {
						launcher.launch(strClassName, m_strArg, strClassPath);
					} else if (m_bOldMode == true) {
						// no launch class given: start the old client class.
						// Pass along the properties filename.
						launcher.launch(OLD_CLIENT_CLASSNAME, m_strArg, strClassPath);
					} else {
						// kill log window right before exiting the wrapper.
	
						SystemTools.ClosePreparingWindow();
					} // end if call app
				} // end if valid file name
			} // end if help

			// save any changes into the database file
			m_sharedFileMgr.save();
	
		} catch (Exception e) {
			// global error handler
			m_reporter.reportException(e);
		}
	}

	public void cancel()
	{
		m_bCancelled = true;
	}


}
