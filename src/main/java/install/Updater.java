package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Used to replace modules.
 *
 */
final class Updater
{
	private final static String OPTIONAL_DOWNLOAD_NAME = "optional client download";
	private final static String SMART_CLIENT_JAR_NAME = "installer.jar";
	private final static String SMARTCLIENT_RESOURCES_FILE_PREFIX = "installerresources";
	private final static String OLD_SMART_CLIENT_JAR = "smartclient.zip";

	private Reporter reporter;
	private SharedFileManager sharedFileMgr;
	private static String sympHome = System.getProperty("symposium.home");
	private boolean restartNecessary;
	private boolean rebootRequired;
	private boolean updateApproved;

	private DownloadProgress progressDlg;
	private SmartClient smartClient;

	private Properties startupProperties;

	/**
	 * A temporary directory we can use to download module zips.
	 * Falls back to the system temp location if the one under the
	 * installation directory isn't writable.
	 */
	private File tempDirFile = null;

	/**
	 * Get a local file using java.io.
	 * @param urlText       Either a local path or a file: url (including
	 *                              host name).
	 * @param destPath      The local destination to copy to.
	 */
	private static boolean getLocalFile(String urlText, String destPath) {
		return SystemTools.copyFile(urlText, destPath, false);
	}

	/**
	 * Download a single file via HTTP GET.
	 * @param urlText		The URL to download.
	 * @param destPath		The local destination.
	 */
	boolean downloadFile(String urlText, String destPath) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url;
			HttpURLConnection con;
			int b, total;
			byte buf[];
			boolean cancelled = false;
			boolean rc = false;
			boolean useSiteMinder = false;
			String siteMinderHeader = "";
			String siteMinderValue = "";

			if (startupProperties.getProperty("session.SiteMinderHeaders") != null) {
				useSiteMinder = true;
				siteMinderHeader = startupProperties.getProperty("session.SiteMinderHeaders");
				siteMinderValue = startupProperties.getProperty("session.SiteMinderValues");
			}

			for(int tries = 0; tries < 5; tries++) {
				// Open connection and get response code.
				url = new URL(urlText);
				con = (HttpURLConnection) url.openConnection();
				if(useSiteMinder) {
					con.setRequestProperty(siteMinderHeader,siteMinderValue);
				}

				is = con.getInputStream();
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// Open the output file.
					fos = new FileOutputStream(destPath);

					int contentLength = con.getContentLength();
					long fileLastModified = con.getLastModified();
					long fileCreated = con.getDate();
					// Transfer data & report progress.
					b = 0;
					buf = new byte[4096];
					total = 0;
					while ((b = is.read(buf, 0, buf.length)) != -1) {
						if (smartClient.getCancelled()) {
							cancelled = true;
							break;
						}
						fos.write(buf, 0, b);
						progressDlg.tallyBytesRead(b);
						total += b;
					}
					fos.close();
					is.close();

					if (cancelled) {
						new File(destPath).delete();
						return false;
					}
					try {
						FileTimeUtils.setFileTime(destPath, fileLastModified, fileCreated);
					} catch (Throwable t) {
						// Do nothing if setting the time fails
					}

					if (contentLength != -1 && total != contentLength) {
						// incorrect download; retry
						progressDlg.tallyBytesRead(-total);
						continue;
					}
					return true;
				} else {
					is.close();
					break;
				}
			} // Loop while the current size is not equal to the given size
			// A file that never came whole is not kept, so no later run takes it as downloaded.
			new File(destPath).delete();
			return rc;
		}
		catch (Exception ex) {
			reporter.reportException(ex);
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException closeFailure) {}
			new File(destPath).delete();
			return false;
		}
	}

	int getRemoteVersion(Properties dbPackageProps, int index) {
		Properties remoteProperties = getRemoteProperties(dbPackageProps, index);
		int remoteVersion = 0;
		try {
			remoteVersion = Integer.parseInt(remoteProperties.getProperty("version").trim());
		}
		catch (Exception ex) {
			reporter.reportException(ex);
		}
		return remoteVersion;
	}

	/**
	 * Initializes the Updater for use.
	 * @param propertiesFileName  The start properties file (not used).
	 * @param client		The SmartClient under the covers
	 */
	Updater(String propertiesFileName, SmartClient client) {
		smartClient = client;
		reporter = Reporter.getInstance();
		sharedFileMgr = SharedFileManager.getInstance();
		restartNecessary = false;
		rebootRequired = false;
		updateApproved = false;
		progressDlg = new DownloadProgress(client);
	}

	/**
	 * Returns whether the requested update requires a restart before
	 * it can be used.  Direct calls to <TT>processPackageList()</TT>
	 * will not process all components if <TT>getRestartNecessary()</TT>
	 * returns <TT>true</TT>, so this question should be resolved before
	 * requesting any updates.
	 */
	boolean getRestartNecessary() {
		return restartNecessary;
	}

	/**
	 * Install a new module.
	 * 
	 * @param
	 * 	packageProps    List of package properties in the package list corresponding to this module.
	 * @param	srcURL		Source URL to copy from.
	 */
	private String getNewModule(Properties packageProps,
	                            URL srcURL, String installerModuleName)
	{
		File tempDirFile = getTempDirFile();
		String tempPath;

		tempDirFile.mkdirs();
		tempPath = tempDirFile.toString() + File.separator + installerModuleName;

		if (getFile(srcURL.toString(), tempPath, packageProps))	{
			File destFile = new File(sympHome + File.separator +
			                         "lib" + File.separator +
			                         installerModuleName);
			// A temp folder on another volume can't be renamed from, so the module is copied.
			if (!new File(tempDirFile, installerModuleName).renameTo(destFile))
				SystemTools.copyFile(tempPath, destFile.toString(), false);
			InstallItem installItem = new InstallItem(destFile);
			Properties localPackageProps =
				SmartClient.getLocalPackageProperties(destFile);
			installItem.setPackageProperties(syncProperties(localPackageProps,
			                                 packageProps));
			installItem.setStartupProperties(startupProperties);
			installItem.install();
			if (installItem.rebootRequired()) {
				rebootRequired = true;
			}
			return installItem.getClassPathAddition();
		}
		else return null;
	}

	/**
	 * Split a file name into name and extension.
	 */
	private static String[] splitName(String filename) {
		int ixExt;
		String[] result;
		ixExt = filename.lastIndexOf('.');
		result = new String[2];
		if (ixExt != -1) {
			result[0] = filename.substring(0, ixExt);
			result[1] = filename.substring(ixExt + 1);
		} else {
			result[0] = filename;
			result[1] = "";
		}
		return result;
	}

	/**
	 * Find a file in a directory, with a name and extension that matches the
	 * given file name without case sensitivity.
	 * .zip and .jar are treated as being the same extension.
	 * If there is no match the given file name is returned.
	 * If several matches are found, the first one listed is returned.
	 * @param dir		The directory to search.
	 * @param filename	The file name to match.
	 */
	private static File searchFile(File dir, String filename) {
		int i;
		File file = null;
		String[] names;
		String[] nameExt, filenameExt;

		filenameExt = splitName(filename);
		try {
			names = dir.list();
			nameExt = null;
			for(i = 0; i < names.length; i++) {
				nameExt = splitName(names[i]);
				if (nameExt[0].equalsIgnoreCase(filenameExt[0]) &&
				(
					nameExt[1].equalsIgnoreCase(filenameExt[1]) ||
					(nameExt[1].equalsIgnoreCase("jar") && filenameExt[1].equalsIgnoreCase("zip")) ||
					(nameExt[1].equalsIgnoreCase("zip") && filenameExt[1].equalsIgnoreCase("jar"))
				)) {
					file = new File(dir, names[i]);
					break;
				}
			}
		}
		catch(Exception ex) {}

		if (file == null) file = new File(dir, filename);
		return file;
	}

	/**
	 * Check that a module name denotes a file directly inside a directory.
	 * @param dir		The directory.
	 * @param name		The module file name.
	 */
	private static boolean isFileInDir(File dir, String name) {
		try {
			File base = dir.getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Find the temporary directory for downloads.
	 */
	private synchronized File getTempDirFile() {
		if(tempDirFile != null) {
			return tempDirFile;
		}
		File candidate = new File(sympHome + File.separator +
		                       "temp");
		candidate.mkdirs();
		File testTmp = new File(candidate, "testTmp");
		if(testTmp.exists()){
			testTmp.delete();
		}
		// If we can write to the given temp directory
		// then leave it, otherwise use the one in the
		// system properties.
		try
		{
			FileOutputStream out = new FileOutputStream(testTmp);
			out.close();
			out = null;
			testTmp.delete();
			// Yes, we created it so we can write to it.
			tempDirFile = candidate;
			return tempDirFile;
		} catch (Throwable e)
		{
			String temp = SystemTools.getTempPath();

			String tempDir = temp.substring(0, 
							temp.lastIndexOf(File.separatorChar));
			tempDirFile = new File(tempDir);
		}
		return tempDirFile;
	}

	/**
	 * Synchronize properties with default values.
	 * @param oldProps      Properties loaded from a local installation.
	 *                      May or may not be up to date.
	 * @param newProps      Properties loaded fom package list.
	 *                      may or may not be complete.
	 */
	private static Properties syncProperties(Properties oldProps,
	        Properties newProps) {
		Properties syncProps = (Properties)oldProps.clone();
		Enumeration enumProps = newProps.propertyNames();
		while (enumProps.hasMoreElements()) {
			String key = (String)enumProps.nextElement();
			if (syncProps.getProperty(key) == null)
			{
				syncProps.put(key, newProps.getProperty(key));
			}
		}
		return syncProps;
	}

	/**
	 * Process a package list.
	 * This requires a list file, stored at URL <TT>s</TT>.
	 * This downloads and installs or uninstalls files as necessary to
	 * bring the local system up to date.
	 * 
	 * Returns null if the list can't be loaded, the update is cancelled
	 * or a restart is necessary.
	 * 
	 * @param	s	Name of the package list file to process.
	 * @return		A classpath to be added, or null.
	 */
	String processPackageList(String s)	{
		StringBuffer classPath = new StringBuffer();
		boolean isFirst = true;
		String cp;

		// Create, if necessary, the temp directory
		File tempDirFile = getTempDirFile();
		tempDirFile.mkdirs();

		Properties packageList = new Properties();
		if (!s.startsWith("file://")) {
			String strPackageListPath = tempDirFile.toString() +
			                            File.separator + "packagelist.properties";
			if(!downloadFile(s, strPackageListPath)) {
				reporter.reportError(Reporter.UNABLE_TO_DOWNLOAD_PACKAGE_LIST, new String[] {s});
				return null;
			}
			try
			{
				FileInputStream fis = new FileInputStream(strPackageListPath);
				try {
					packageList.load(fis);
				}
				finally {
					fis.close();
				}
				new File(strPackageListPath).delete();
			} catch (Exception ex)
			{
				reporter.reportError(Reporter.UNABLE_TO_READ_PACKAGE_LIST);
				return null;
			}
		}
		else {
			try
			{
				FileInputStream fis = new FileInputStream(s.substring(7));
				try {
					packageList.load(fis);
				}
				finally {
					fis.close();
				}
			} catch (Exception ex)
			{
				reporter.reportError(Reporter.UNABLE_TO_READ_PACKAGE_LIST);
				return null;
			}
		}

		SmartClient.packageList = packageList;
		if (smartClient.getCancelled())	{
			return null;
		}

		if (packageList.getProperty("forceDownload", "").equalsIgnoreCase("true")){
			FileOutputStream fos = null;
			File downloadPropsFile = new File(sympHome + File.separator + "properties" + File.separator + "download.properties");
			updateApproved = true;
			if (!progressDlg.isVisible()) {
				progressDlg.show();
			}
			Properties downloadProps = new Properties();
			downloadProps.put("updateApproved", "true");
			try
			{
				fos = new FileOutputStream(downloadPropsFile);
				downloadProps.save(fos, null);
				fos.close();
			}catch (Exception ex) {}
		}

		updateSmartClient(packageList);

		if (smartClient.getCancelled())	{
			return null;
		}
		if (restartNecessary) {
			return null;
		}
		try {
			int numPackages =
				Integer.parseInt(packageList.getProperty("packages").trim());
			File baseFile = new File(sympHome + File.separator + "lib");
			String bytes = packageList.getProperty("downloadSize");
			if(bytes != null && bytes.length() > 0) {
				bytes = bytes.trim();
			} else {
				bytes = "0";
			}
			progressDlg.setTotalBytesToRead(Long.parseLong(bytes));

			for (int index = 1; index <= numPackages; ++index)
			{
				String itemSrc = packageList.getProperty(
				                         "package" + index).trim();
				if (itemSrc.endsWith(OLD_SMART_CLIENT_JAR))
					continue;
				URL itemSrcUrl = new URL(itemSrc);
				boolean overrideDangerousUpgrade = false;

				Properties remotePackageProps =
					getRemoteProperties(packageList, index);
				int remoteVersion
						= Integer.parseInt(
							  remotePackageProps.getProperty("version", "0").trim()
						  );
				int localVersion = 0;
				String installerModuleName =
					itemSrc.substring(itemSrc.lastIndexOf('/') + 1);
				if (!isFileInDir(baseFile, installerModuleName)) {
					reporter.reportError(Reporter.UNABLE_TO_DOWNLOAD_FILE, new String[] {itemSrc});
					continue;
				}
				File destFile = searchFile(baseFile, installerModuleName);
				String installerModuleBackupName = destFile.toString();
				installerModuleBackupName =
					installerModuleBackupName.substring(
				        installerModuleBackupName.lastIndexOf(File.separatorChar) + 1);

				if (destFile != null) {
					InstallItem installItem = new InstallItem(destFile);
					localVersion = installItem.getVersion();
					Properties localPackageProps =
						installItem.getPackageProperties();
					if (localPackageProps != null && (localPackageProps.getProperty(
							    "upgradeOnly", "").trim().toLowerCase()).equals(
							    "true"))
					{
						overrideDangerousUpgrade = true;
					}
				}
				if (localVersion == 0) {
					destFile.delete();
				}
				if (smartClient.getCancelled()) {
					return null;
				}

				cp = null;
				if (installerModuleName.equalsIgnoreCase(SMART_CLIENT_JAR_NAME) ||
				    installerModuleName.toLowerCase().startsWith(SMARTCLIENT_RESOURCES_FILE_PREFIX) ||
				    (localVersion != 0 && localVersion == remoteVersion)) {
					// Installer jars and up-to-date modules: verify the
					// installed copy and fetch it again if it is damaged.
					InstallItem installItem = new InstallItem(destFile);
					installItem.setStartupProperties(startupProperties);
					if (!installItem.verify()) {
						destFile.delete();
						cp = getNewModule(remotePackageProps, itemSrcUrl, installerModuleName);
					} else {
						cp = installItem.getClassPathAddition();
						progressDlg.tallyBytesRead(destFile.length());
					}
				}
				else if (localVersion == 0 ||
				         localVersion < remoteVersion  ||
				         (!overrideDangerousUpgrade && localVersion > remoteVersion))
				{
					cp = null;
					if (destFile.exists()) {
						cp = replaceModule(localVersion, remoteVersion,
						                   remotePackageProps, itemSrcUrl,
						                   installerModuleBackupName, installerModuleName);
					}
					else {
						cp = getNewModule(remotePackageProps, itemSrcUrl,
						                  installerModuleName);
					}
				}
				if (cp != null && !cp.equals(""))
				{
					if (isFirst) {
						classPath.append(cp);
						isFirst = false;
					} else {
						classPath.append(";");
						classPath.append(cp);
					}
				}
				if (smartClient.getCancelled())	{
					return null;
				}
			} // for item ...
		} catch (Throwable t) {
			reporter.reportException(t);
		}
		progressDlg.goto100Percent();
		return classPath.toString();
	}

	Properties getRemoteProperties(Properties packageProperties, int index) {
		Properties properties = new Properties();
		Properties extraProperties = getAdditionalProperties(packageProperties);
		String version, optional;

		try {
			version = packageProperties.getProperty("package" + index + ".version");
			optional = packageProperties.getProperty("package" + index + ".optional");
			if (version == null) {
				// The package list doesn't include version and optional
				// properties for this module, so get them from the
				// GetProperties page.
				String strPackage = packageProperties.getProperty("package" + index);
				String strSiteName = packageProperties.getProperty("sitename");
				reporter.reportStatus("getRemoteProperties: Sitename=" + strSiteName);
				if (strPackage == null) {
					properties.put("version", "0");
					return properties;
				}
				// find the slash that ends the host part of the URL
				int i = strPackage.indexOf('/');
				i = strPackage.indexOf('/', i + 1);
				i = strPackage.indexOf('/', i + 1);

				String strPropGetter = null;
				String baseURL = (String) startupProperties.get("application.codebase");
				if (baseURL != null) {
					if (!baseURL.endsWith("/")) {
						baseURL = baseURL + "/";
					}
					String strInstall = "/install";
					int installIx = baseURL.toLowerCase().lastIndexOf(strInstall);
					int lastIx = baseURL.indexOf("/", installIx + 1);
					if (installIx != -1 && !baseURL.toLowerCase().endsWith(strInstall)) {
						// Keep only up to and including the install directory.
						baseURL = baseURL.substring(0, lastIx + 1);
					}
					strPropGetter = baseURL
										+	"GetProperties.jhtml"
										+	"?filename="
										+	strPackage.substring(i);
				} else {
					if (strSiteName == null) {
						strPropGetter
										= strPackage.substring(0, i)
										+	"/Install/GetProperties.jhtml"
										+	"?filename="
										+	strPackage.substring(i);
					} else {
						strPropGetter
										= strPackage.substring(0, i)
										+ "/"
										+ strSiteName
										+	"/Install/GetProperties.jhtml"
										+	"?filename="
										+	strPackage.substring(i);
					}
				}

				File tempDirFile = getTempDirFile();
				tempDirFile.mkdirs();
				String strPropsPath
								= tempDirFile.toString()
										+	File.separator
										+	"package.properties";

				if (!downloadFile(strPropGetter, strPropsPath)) {
					properties.put("version", "0");
					return properties;
				}
				FileInputStream fis = new FileInputStream(strPropsPath);
				PropertyInputStream propertyInputStream 
										= new PropertyInputStream(fis);
				try {
					properties.load(propertyInputStream);
				}
				finally {
					propertyInputStream.close();
					fis.close();
					new File(strPropsPath).delete();
				}
			}
			else {
				properties.put("version", version.trim());
				if (optional == null) {	// a literally null optional value means
					// it is not optional (a mandatory download for sure)
					properties.put("optional", "false");
				}
				else if (optional.trim().equalsIgnoreCase("true")) {
					properties.put("optional", "true");
				}
				else {
					properties.put("optional", "false");
				}
			}
		} catch (Exception ex)	{
			reporter.reportException(ex);
		}

		properties = syncProperties(properties, extraProperties);
		return properties;
	}

	Properties getAdditionalProperties(Properties original)	{
		Properties extraProperties = new Properties();

		Enumeration enumProps = original.propertyNames();
		while (enumProps.hasMoreElements()) {
			String key = (String)enumProps.nextElement();
			if (key != null && !key.startsWith("package")) {
				extraProperties.put(key, original.getProperty(key));
			}
		}
		return extraProperties;
	}

	boolean rebootRequired() {
		return rebootRequired;
	}

	void setStartupProperties(Properties startupProperties) {
		this.startupProperties = startupProperties;
	}

	private static String packageNameFromURL(String s) {
		return s.substring(s.lastIndexOf('/') + 1, s.lastIndexOf('.'));
	}

	void updateSmartClient(Properties packageList) {
		try {
			int itemCount
			= Integer.parseInt(packageList.getProperty("packages").trim());
			boolean seen1 = false;
			boolean seen2 = false;

			for (int i = 1; i <= itemCount; ++i) {
				String itemSrc = packageList.getProperty("package" + i);
				String installerModuleName
				= itemSrc.substring(itemSrc.lastIndexOf('/') + 1);

				if (installerModuleName.equalsIgnoreCase(SMART_CLIENT_JAR_NAME)) {
					seen1 = true;
					File baseFile = new File(sympHome + File.separator + "lib");
					File destFile = searchFile(baseFile, SMART_CLIENT_JAR_NAME);
					String installerModuleBackupName = destFile.toString();
					installerModuleBackupName
					= installerModuleBackupName.substring(
					      installerModuleBackupName.lastIndexOf(File.separatorChar) + 1);

					if (destFile.exists()) {
						// We have an existing installer jar installed.
						Properties fromDB = SmartClient.getLocalPackageProperties(destFile);
						int localVersion
						= Integer.parseInt(fromDB.getProperty("version").trim());

						fromDB = getRemoteProperties(packageList, i);
						int remoteVersion
						= Integer.parseInt(fromDB.getProperty("version").trim());
						if (localVersion == 0 || localVersion < remoteVersion) {
							// A newer installer jar is available; replace it.
							replaceModule(localVersion, remoteVersion, fromDB,
							              new URL(itemSrc), installerModuleBackupName,
							              installerModuleName);
							// Extract the launcher from the staged installer jar,
							// when the running one couldn't be replaced in lib.
							if (restartNecessary)
								SystemTools.unzipFile(sympHome + File.separator
								                      + "replace" + File.separator + "installer.jar",
								                      "launcher.exe",
								                      sympHome + File.separator + "replace");
							// Start again after every replacement that took place, in lib or staged in
							// replace/; a failed download leaves the old jar in lib and the old one goes on.
							if (!SmartClient.getLocalPackageProperties(destFile).getProperty("version", "")
							    .trim().equals(Integer.toString(localVersion)))
								restartNecessary = true;
						}
					}
				} else if (installerModuleName.toLowerCase().startsWith(
				               SMARTCLIENT_RESOURCES_FILE_PREFIX) &&
				           isFileInDir(new File(sympHome + File.separator + "lib"),
				                       installerModuleName)) {
					seen1 = true;
					File baseFile = new File(sympHome + File.separator + "lib");
					File destFile = searchFile(baseFile, installerModuleName);
					String installerModuleBackupName = destFile.toString();
					installerModuleBackupName
					= installerModuleBackupName.substring(
					      installerModuleBackupName.lastIndexOf(File.separatorChar) + 1);

					if (destFile.exists()) {
						// We have an existing resources jar installed.
						Properties fromDB = SmartClient.getLocalPackageProperties(destFile);
						int localVersion
						= Integer.parseInt(fromDB.getProperty("version").trim());

						fromDB = getRemoteProperties(packageList, i);
						int remoteVersion
						= Integer.parseInt(fromDB.getProperty("version").trim());
						if (localVersion == 0 || localVersion < remoteVersion) {
							// A newer resources jar is available; replace it.
							replaceModule(localVersion, remoteVersion, fromDB,
							              new URL(itemSrc), installerModuleBackupName,
							              installerModuleName);
						}
					}
				}// if , otherwise this is not a special file.
				if (seen1 && seen2) break;
			}
		} catch (Throwable t) {
			reporter.reportException(t);
		}
	}

	/**
	 * Download a file.
	 * @param urlText		Source URL.
	 * @param destPath		Destination local path.
	 * @param packageProperties	Package properties of the module.
	 */
	private boolean getFile(String urlText, String destPath,
	                        Properties packageProperties)
	{
		boolean doIt;
		boolean optional;
		int bytesToDownload;
		String simpleName;
		int choice = 0;
		String strOptional;

		simpleName = packageNameFromURL(urlText);
		strOptional = packageProperties.getProperty("optional");
		doIt = true;
		optional = true;
		if (strOptional == null ||
		    !strOptional.trim().equalsIgnoreCase("false")) {
			// Optional package
			String name;

			optional = true;
			name = packageProperties.getProperty("name");
			String strDownloadSize
			= packageProperties.getProperty("filesize");
			bytesToDownload = 0;
			if (strDownloadSize != null) {
				try {
					bytesToDownload
					= Integer.parseInt(strDownloadSize.trim());
				} catch (Exception ex) {}
			}
			if (name == null) {
				name = OPTIONAL_DOWNLOAD_NAME;
			}
			choice = SystemTools.getDownloadChoice(name,
				simpleName, sympHome, bytesToDownload);
			if (choice == SystemTools.IDCANCELDOWNLOADCONTENT) {
				System.exit(2);
				return false;
			}
			if (choice != SystemTools.IDGETFROMSERVER) doIt = false;
			else {
				doIt = true;
				progressDlg.setTotalBytesToRead(bytesToDownload);
				if (!progressDlg.isVisible()) {
					progressDlg.show();
				}
			}
		}
		else {
			// Mandatory package.
			optional = false;
		}
		File downloadPropsFile = new File(sympHome + File.separator +
		                    "properties" + File.separator +
		                    "download.properties");

		if (doIt && (optional || updateApproved)) 	return downloadFile(urlText, destPath);
		else if (doIt)
		{
			Properties downloadProperties = new Properties();
			// Check whether an earlier run already approved the update.
			if (downloadPropsFile.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(downloadPropsFile);
					downloadProperties.load(fis);
					fis.close();
				}catch (Exception e){}
				String strProp = downloadProperties.getProperty("updateApproved", "false");
				if (strProp.equalsIgnoreCase("true"))
				{
					updateApproved = true;
					if (!progressDlg.isVisible()) {
						progressDlg.show();
					}
				}
				downloadPropsFile.delete();
			}
			if (!updateApproved)
			{
				String getting = ResourceFinder.getString(
				                         "confirm.updatePrompt.string");
				String title = ResourceFinder.getString(
				                       "common.appTitle.string");

				// The update prompt is always answered yes.
				int answer = SystemTools.IDYES;
				if (answer == SystemTools.IDYES) {
					updateApproved = true;
					if (!progressDlg.isVisible()) {
						progressDlg.show();
					}
					Properties approvedProperties = new Properties();
					approvedProperties.put("updateApproved", "true");
					FileOutputStream fos = null;
					try	{
						fos = new FileOutputStream(downloadPropsFile);
						approvedProperties.save(fos, null);
						fos.close();
					}
					catch (Exception ex) {}
					return downloadFile(urlText, destPath);
				}
				// Declining the update stops everything
				System.exit(2);
				return false;
			}
			else
			{
				return downloadFile(urlText, destPath);
			}
		}
		else if (choice == SystemTools.IDGETLOCAL)	{
			// Copy from the local module path
			return getLocalFile(SystemTools.getModuleLocalPath(), destPath);
		}
		else return false;
	}

	/**
	 * Replace an installed module with a newer revision.
	 *
	 * The old archive is kept in the components directory. If the new
	 * archive can't be moved into lib, it is staged in the replace
	 * directory and a restart becomes necessary.
	 *
	 * @param localVersion        The installed version.
	 * @param remoteVersion       The version to download.
	 * @param packageProp         Package properties in the package list.
	 * @param downloadUrl         URL of the new version.
	 * @param oldArchiveBaseName  The basename of the old archive.
	 * @param newArchiveBaseName  The basename of the new archive.
	 */
	String replaceModule(int localVersion, int remoteVersion,
	                     Properties packageProp, URL downloadUrl,
	                     String oldArchiveBaseName, String newArchiveBaseName) {
		File componentDirFile = new File(sympHome + File.separator +
		                                 "components");
		File oldArchzipFile, newArchzipFile;
		File myLibFile;
		componentDirFile.mkdirs();

		oldArchzipFile = searchFile(componentDirFile,
		                            Integer.toString(localVersion) +
		                            "_" + oldArchiveBaseName);
		newArchzipFile = searchFile(componentDirFile,
		                            Integer.toString(remoteVersion) +
		                            "_" + newArchiveBaseName);
		myLibFile = new File(sympHome + File.separator +
		                     "lib" + File.separator +
		                     oldArchiveBaseName);
		if (!newArchzipFile.exists() && !getFile(downloadUrl.toString(),
		        newArchzipFile.toString(), packageProp)) {
			// Download failed.
			if (smartClient.getCancelled()) {
				return null;
			}
			reporter.reportError(Reporter.UNABLE_TO_DOWNLOAD_FILE, new String[] {downloadUrl.toString()});
			return null;
		}
		// We have the new zipped file.
		// Do the upgrade uninstall on the old
		InstallItem installItem;

		installItem = new InstallItem(myLibFile);
		installItem.upgradeUninstall();
		if(!oldArchzipFile.exists()) {
			if (!myLibFile.renameTo(oldArchzipFile)) {
				SystemTools.copyFile(myLibFile.toString(),
				                     oldArchzipFile.toString(), false);
			}

		}
		// Move the new into place
		myLibFile = new File(sympHome + File.separator +
		                     "lib" + File.separator +
		                     newArchiveBaseName);
		myLibFile.delete();

		if (!newArchzipFile.renameTo(myLibFile)) {
			File replaceDir;

			replaceDir = new File(sympHome + File.separator + "replace");
			replaceDir.mkdirs();
			newArchzipFile.renameTo(new File(replaceDir, newArchiveBaseName));
			restartNecessary = true;
			return null;
		}

		installItem = new InstallItem(myLibFile);
		Properties localPackageProps =
			SmartClient.getLocalPackageProperties(myLibFile);
		installItem.setPackageProperties(syncProperties(localPackageProps,
		                                 packageProp));
		installItem.setStartupProperties(startupProperties);
		installItem.upgradeInstall();
		if (installItem.rebootRequired()) {
			rebootRequired = true;
		}
		return installItem.getClassPathAddition();

	}
}
