/*
 * Wraps Win32 services for an installer: registry reads and writes, file copy and zip extraction,
 * message boxes, named events and mutexes, environment variables, disk space, version and window
 * lookups. A static block loads the native library before any native method here runs. The public
 * wrappers turn Java strings and one-element arrays into the out-parameter calls the natives
 * expect, and they map return codes to plain results. The registry helpers share getTopKeyValue to
 * turn a root name into a handle, and they close every key they open. getDownloadChoice stores the
 * dialog that getModuleLocalPath reads later, and ClosePreparingWindow keeps a flag so that only
 * its first call signals the event.
 */
package install;

import com.ms.dll.DllLib;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.util.FileVersionInformation;
import com.ms.win32.BY_HANDLE_FILE_INFORMATION;
import com.ms.win32.Kernel32;
import com.ms.win32.OSVERSIONINFO;
import com.ms.win32.User32;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SystemTools
{
	//
	// common Win32 flags
	//
	public static final int INFINITE = 0xFFFFFFFF;  // Infinite timeout
	
	/**
	 * These flags are ORed into the buttons argument of messageBox. Several icon names share one
	 * value: MB_ICONSTOP, MB_ICONERROR and MB_ICONHAND are all 0x10.
	 */
	public static final int MB_OK						= 0x00000000;
	public static final int MB_OKCANCEL					= 0x00000001;
	public static final int MB_ABORTRETRYIGNORE		    = 0x00000002;
	public static final int MB_YESNOCANCEL				= 0x00000003;
	public static final int MB_YESNO					= 0x00000004;
	public static final int MB_RETRYCANCEL				= 0x00000005;
	public static final int MB_ICONHAND					= 0x00000010;
	public static final int MB_ICONQUESTION				= 0x00000020;
	public static final int MB_ICONEXCLAMATION			= 0x00000030;
	public static final int MB_ICONASTERISK				= 0x00000040;
	public static final int MB_ICONINFORMATION			= 0x00000040;
	public static final int MB_ICONSTOP	 				= 0x00000010;
	public static final int MB_ICONWARNING              = 0x00000030;
	public static final int MB_ICONERROR                = 0x00000010;
	public static final int MB_SETFOREGROUND      		= 0x00010000;

	/**
	 * These are the button codes that messageBox returns, for example IDYES (6) after a Yes click
	 * on an MB_YESNO box.
	 */
	public static final int IDOK				= 1;
	public static final int IDCANCEL		    = 2;
	public static final int IDABORT				= 3;
	public static final int IDRETRY				= 4;
	public static final int IDIGNORE		 	= 5;
	public static final int IDYES				= 6;
	public static final int IDNO				= 7;
	public static final int IDCLOSE				= 8;
	public static final int IDHELP				= 9;
	/**
	 * This is a separate set of codes that reuses values of the ID constants above (IDGETLOCAL
	 * equals IDOK, and IDSKIP equals IDCANCEL), so a result must only be compared against the set
	 * it came from.
	 */
	public static final int IDGETFROMSERVER		= 0;
	public static final int IDGETLOCAL			= 1;
	public static final int IDSKIP				= 2;
	public static final int IDCANCELDOWNLOADCONTENT = 4;

	/**
	 * These registry access bits are combined into the rights masks below and passed as
	 * samDesired.
	 */
	private static final int KEY_QUERY_VALUE = 0x0001;
	private static final int KEY_SET_VALUE = 0x0002;
	private static final int KEY_CREATE_SUB_KEY = 0x0004;
	private static final int KEY_ENUMERATE_SUB_KEYS = 0x0008;
	private static final int KEY_NOTIFY = 0x0010;
	private static final int KEY_CREATE_LINK = 0x0020;

	private static final int READ_CONTROL = 0x00020000;

	private static final int STANDARD_RIGHTS_READ = READ_CONTROL;
	private static final int STANDARD_RIGHTS_WRITE = READ_CONTROL;
	private static final int STANDARD_RIGHTS_EXECUTE = READ_CONTROL;
	private static final int STANDARD_RIGHTS_ALL = 0x001F0000;
	
	private static final int SYNCHRONIZE = 0x00100000;

	/**
	 * Worked value: 0x20000 | 0x1 | 0x8 | 0x10 = 0x20019. None of the parts has the SYNCHRONIZE
	 * bit, so the mask leaves the value unchanged.
	 */
	private static final int KEY_READ = (STANDARD_RIGHTS_READ | 
										   KEY_QUERY_VALUE |
										   KEY_ENUMERATE_SUB_KEYS |
										   KEY_NOTIFY) &
										   ~SYNCHRONIZE;
		
    /**
     * 0x20000 | 0x2 | 0x4 = 0x20006. Both registry writers create their key with this mask.
     */
    private static final int KEY_WRITE = (STANDARD_RIGHTS_WRITE |
                                           KEY_SET_VALUE |
                                           KEY_CREATE_SUB_KEY) &
                                          ~SYNCHRONIZE;
		
    private static final int KEY_EXECUTE = (KEY_READ & ~SYNCHRONIZE);
        
    /**
     * 0x1F0000 | 0x3F = 0x1F003F.
     */
    private static final int KEY_ALL_ACCESS = (STANDARD_RIGHTS_ALL  |
                                               KEY_QUERY_VALUE      |
                                               KEY_SET_VALUE        |
                                               KEY_CREATE_SUB_KEY   |
                                               KEY_ENUMERATE_SUB_KEYS |
                                               KEY_NOTIFY           |
                                               KEY_CREATE_LINK)     &
                                              ~SYNCHRONIZE;


	/**
	 * These are the predefined root handles that getTopKeyValue returns. Their high bit is set, so
	 * as Java ints they are negative.
	 */
	private static final int HKEY_CLASSES_ROOT  = 0x80000000;
	private static final int HKEY_CURRENT_USER  = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;
	private static final int HKEY_USERS         = 0x80000003;
	private static final int HKEY_PERFORMANCE_DATA = 0x80000004;	

	private static final int REG_OPTION_NON_VOLATILE    = (0x00000000);   // The key is preserved when the system is restarted

	private static final int REG_OPTION_VOLATILE        = (0x00000001);   // The key is not preserved when the system is restarted

	private static final int REG_OPTION_CREATE_LINK     = (0x00000002);   // The key is a symbolic link

	private static final int REG_OPTION_BACKUP_RESTORE  = (0x00000004);   // Open for backup or restore

	/**
	 * The string and DWORD writers pass REG_SZ and REG_DWORD as the value type.
	 */
	private static final int REG_NONE             = 0;     // No value type
	private static final int REG_SZ               = 1;     // Unicode null-terminated string 
	private static final int REG_EXPAND_SZ        = 2;     // Unicode null-terminated string 
	private static final int REG_BINARY           = 3;     // Free form binary 
	private static final int REG_DWORD            = 4;     // 32-bit number 

	private static final int ERROR_SUCCESS = 0;

	/**
	 * unzipFile copies in chunks of this many bytes (64 KiB), and its buffer is sized to match.
	 */
	private static final int EXTRACT_BUFFER_SIZE	= 65536;

	/**
	 * getDownloadChoice sets this field and getModuleLocalPath reads it. It stays null until the
	 * first dialog is shown.
	 */
	private static UpgradeQuestion upgradeQuestionDlg = null;

	/**
	 * This is the byte size of the buffer that getShortFileName hands to GetShortPathName.
	 */
	private static final int MAX_PATH = 260;

	/**
	 * This flag becomes true after the first ClosePreparingWindow call, whether or not the signal
	 * succeeded.
	 */
	private static boolean bSetEventAlreadyCalled = false;

	/**
	 * ClosePreparingWindow creates or opens the named event with this name and then signals it.
	 */
	private static final String CLOSEWINDOW_GUID = "{7980D4A3-A4D6-4ec8-9AD3-7F0D66CC1D0F}";

	private static final String DLL_NAME = "install";

	/**
	 * The native methods of this class and of FileTimeUtils live in <symposium.home>\bin\install.dll,
	 * loaded here before the first of them is called. Without that file the library is looked up
	 * by name on the library path. The Reporter is asked for only after the library is loaded, as
	 * it calls getTempPath when the log folder can't be opened.
	 */
	static
	{
		// The path is built from the symposium.home property. If that property is unset, the
		// string concatenation yields "null\bin\install.dll", which does not exist, so the library
		// path lookup is used instead.
		File dllFile = new File(System.getProperty("symposium.home") + File.separator + "bin" + File.separator + DLL_NAME + ".dll");
		boolean bFound = dllFile.exists();
		boolean bLoaded = true;
		if (bFound)
		{
			// System.load needs an absolute path, which is why getAbsolutePath is used rather than
			// the path as built.
			System.load(dllFile.getAbsolutePath());
		}
		else
		{
			try
			{
				System.loadLibrary(DLL_NAME);
			}
			catch (UnsatisfiedLinkError e)
			{
				// A failed lookup is only recorded here, so that it can be reported once the
				// Reporter exists.
				bLoaded = false;
			}
		}
		Reporter reporter = Reporter.getInstance();
		if (bFound)
		{
			reporter.reportStatus(Reporter.LOADING_DLL, new String[] {dllFile.toString()});
		}
		else
		{
			// This status is reported even when loadLibrary succeeded. The error below is added
			// only when neither way loaded the library.
			reporter.reportStatus(Reporter.SMARTCLIENT_DLL_NOT_FOUND, new String[] {dllFile.toString()});
			if (!bLoaded)
			{
				reporter.reportError(Reporter.UNABLE_TO_FIND_DLL, new String[] {DLL_NAME});
			}
		}
	}

    /**
     * Asks the top-level window matching class and caption to close by posting WM_CLOSE, then
     * looks it up again until it is gone. Returns quietly if no window matches, after 43 lookups a
     * tenth of a second apart, or after reporting a failed permission assertion. Any other
     * exception is reported together with the caption.
     */
    public static void shutDownApplication(String targetClass, String targetCaption, Reporter reporter)
    {
        try
        {
            // Try to shutdown the application by posting a message
            int hwnd;
            try
                {
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
            }
            catch(Throwable e)
            {
                reporter.reportException(e);
                return;
            }

            try
            {
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
            }
            catch(Throwable e)
            {
                reporter.reportException(e);
                return;
            }
            // FindWindow returns 0 when no top-level window matches both the class and the
            // caption.
            hwnd = User32.FindWindow(targetClass, targetCaption);
            if (hwnd == 0)
                return;

            // PostMessage queues WM_CLOSE and returns without waiting, so the loop below has to
            // poll until the window is gone.
            User32.PostMessage(hwnd, 16, 0, 0); // WM_CLOSE
                
            // Wait for the window to go away
            for(int i = 1 ;; i++)
            {
                try
                {
                    // The permission is asserted again before each native call in the loop, and a
                    // refusal ends the wait at once.
                    PolicyEngine.assertPermission(PermissionID.SYSTEM);
                }
                catch(Throwable e)
                {
                    reporter.reportException(e);
                    return;
                }
                hwnd = User32.FindWindow(targetClass, targetCaption);
                if (hwnd == 0)
                {
                    // Our window has been destroyed. Give it some
                    // time to close all files.
                    Thread.sleep(10);
                    return;
                }

                // Lookups 1 to 42 are each followed by a 100 ms sleep, so the whole wait lasts
                // about 4.2 seconds plus the lookup time. A successful lookup adds only the 10 ms
                // pause before returning.
                if (i == 43)
                    return; // It still isn't gone. Must be broken.
                // Gives the window time to handle its close message.
                Thread.sleep(100);
            }
        }
        catch (Throwable e)
        {
           	// This outer handler catches interruptions of the sleeps and failures of the native
           	// calls. The caption is reported with them.
           	reporter.reportStatus("Exception destroying " + targetCaption);
           	reporter.reportException(e);
           	return;
        }
   
    }
    		
	private static native int RegOpenKeyEx(int hkey, String keyname, int dwReserved, int samDesired, int[] resultKeyOut);
	
	/**
	 * The byte[] overload carries string data and the int[] overload below carries a DWORD. cbData
	 * is the byte count in both.
	 */
	private static native int RegSetValueEx(int hkey, String keyname, int dwReserved, int dwType, byte[] data, int cbData);

	private static native int RegSetValueEx(int hkey, String keyname, int dwReserved, int dwType, int[] data, int cbData);

	/**
	 * lpdwLengthInOut holds the buffer capacity on input and the length written on output.
	 * lpdwType receives the stored value type.
	 */
	private static native int RegQueryValueEx(int hkey, String keyname, int lpdwReserved, int[] lpdwType, StringBuffer lpBuffOut, int[] lpdwLengthInOut);

    /**
     * Copies sourceDir, a file or a directory, into destDir as a child with the same name. For
     * example, copyDir(C:\a\data, C:\b) builds C:\b\data and its contents. destDir must already
     * exist as a directory, or an IOException with no message is thrown.
     */
    public static void copyDir(File sourceDir, File destDir) throws FileNotFoundException, IOException
    {
        if(!destDir.exists() || !destDir.isDirectory())
            throw new IOException();

        if(sourceDir.isDirectory())
        {
            File newSubDir = new File(destDir.toString() + File.separatorChar + sourceDir.getName());
            // The mkdirs result is not checked. If creating the folder fails, the recursive call
            // rejects the missing folder at the existence check and throws.
            newSubDir.mkdirs();
            
            // list returns null for an unreadable folder, and reading .length on that null then
            // throws NullPointerException.
            String []	files = sourceDir.list();
            int i = files.length;
            // The entries are visited from the last name to the first. Each file is copied with
            // bFailIfExists false, so files already at the target are overwritten.
            while(i > 0)
                copyDir(new File(sourceDir, files[--i]), newSubDir);
        }
        else
        {
            // File. Copy it.
		    if (!copyFile(sourceDir.toString(), new File(destDir, sourceDir.getName()).toString(), false))
                throw new IOException();
        }
    }

    /**
     * The caller must set dwOSVersionInfoSize before the call, as isWindows9x does.
     */
    public native static boolean GetVersionEx(OSVERSIONINFO os);
    
    /**
     * Starts cmd, the program and its arguments, through Runtime.exec. With wait set, it blocks
     * until the process ends; an interrupt ends the wait early and is swallowed.
     */
    public static void exec(String[] cmd, boolean wait) throws IOException
    {
        // cmd[0] is the program to run and the rest are its arguments. They are passed as separate
        // strings, not parsed from a single command line.
        Process p = Runtime.getRuntime().exec(cmd);
        if(wait)
        try
        {
            p.waitFor();
        }
        catch (InterruptedException e)
        {
        }
    }

    private static native boolean SetEvent(int hEvent);  

	/**
	 * Returns "" both when the key can't be opened and when the value can't be read, so a missing
	 * value can't be told apart from an empty one.
	 */
	public static String getRegistryString(String topKey, String keyName, String valueName)
	{
		String  retValue = "";
		int[]   resultKey = new int[1];
		int		lRet;
		
		// The key is opened with only KEY_QUERY_VALUE, which is the least access a read needs.
		lRet = RegOpenKeyEx(getTopKeyValue(topKey), keyName, 0, KEY_QUERY_VALUE, resultKey);
		if (lRet == ERROR_SUCCESS)
		{		
			int[]   lpdwType = new int[1];
			int[]   lpdwLength = new int[1];
			StringBuffer lpBuffOut = new StringBuffer(1024);
			// The in-length tells the native how much room lpBuffOut has. It must match the
			// capacity given to the StringBuffer.
			lpdwLength[0] = 1024;
			
			lRet = RegQueryValueEx(resultKey[0], valueName, 0, lpdwType, lpBuffOut, lpdwLength);
			if (lRet == ERROR_SUCCESS)
				retValue = lpBuffOut.toString();
			// The key is closed only when it was opened, and this runs whether or not the query
			// succeeded.
			RegCloseKey(resultKey[0]);
		}
		
		return retValue;
	}

    /**
     * GetShortPathName's return value is ignored and the whole 260-byte buffer is decoded with the
     * default charset. Unused zero bytes therefore stay as trailing characters unless the caller
     * trims them, as getTempPath does for its own result.
     */
    public static String getShortFileName(String longFileName)
    {
        byte[] buffer = new byte[MAX_PATH];

        GetShortPathName(longFileName, buffer, MAX_PATH);
        return new String(buffer);
    }    

    private static native int WaitForSingleObject(int hEvent, int nMillis);  

    /**
     * The native takes the text before the caption. messageBox swaps its own title and message
     * arguments to match this order.
     */
    private static native int MessageBox(int hwnd, String aText, String aName, int aFlags);

	/**
	 * Called with a size of 0, this returns the length the path needs. getTempPath uses that
	 * length to size its real buffer.
	 */
	private static native int GetTempPath(int cBuff, byte[] buff);
	private static native int GetEnvironmentVariable(String name, byte[] buffer, int sizeBuffer);
	private static native boolean SetEnvironmentVariable(String name, String value);
	private static native boolean CopyFile(String lpExistingFileName, String lpNewFileName, boolean bFailIfExists);
    private static native boolean CloseHandle(int handle);
    /**
     * Both creators return 0 on failure. Their callers test for 0 before using the handle.
     */
    private static native int CreateMutex(int lpMutexAttributes, boolean bInitialOwner, String lpName);
    private static native int CreateEvent(int lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);
    
    private static native int GetShortPathName(String lpszLongPath, byte[] lpszShortPath, int cchBuffer); 

    /**
     * Each count comes back in element 0 of its array. A return of 0 means failure.
     */
    private static native int GetDiskFreeSpaceEx(String lpRootPathName, long[] lpFreeBytesAvailableToCaller, long[] lpTotalNumberOfBytes, long[] lpTotalNumberOfFreeBytes);         

    /**
     * The owner window is always 0, and MB_SETFOREGROUND is always added. Example:
     * messageBox("Setup", "Continue?", MB_YESNO | MB_ICONQUESTION) sends the flags 0x10024 and
     * returns IDYES or IDNO.
     */
    public static int messageBox(String title, String message, int buttons)
    {
        return MessageBox(0, message, title, MB_SETFOREGROUND | buttons);
    }

	public static void unzipFile(String zipfname, String zipEntryName, String zipDir) throws IOException
	{
		// Passing bNewer as false means an existing file is always overwritten.
		unzipFile(zipfname, zipEntryName, zipDir, false);
	}

	/**
	 * Extracts one entry to zipDir/<last name segment>, creating zipDir first. With bNewer, an
	 * existing file whose modified time is not older than the entry's is left alone and false is
	 * returned. Otherwise it writes the file and returns true. A missing entry leaves zipEntry null and
	 * throws NullPointerException.
	 */
	public static boolean unzipFile(String zipfname, String zipEntryName, String zipDir, boolean bNewer)	throws IOException
	{
        // Only the name after the last '/' is kept, so the entry "lib/sub/x.jar" is written as
        // zipDir/x.jar and the folder structure of the archive is flattened.
        int nSlash = zipEntryName.lastIndexOf('/');
        String fileName = nSlash == -1 ? zipEntryName : zipEntryName.substring(nSlash + 1);

		File temp = new File(zipDir);
		temp.mkdirs();
		
		File outFile = new File(temp, fileName);
	   	// The archive is opened before the try block, so if opening fails there is nothing to
	   	// close.
	   	ZipFile    zipFile = new ZipFile(zipfname);
		FileOutputStream os = null;
		// The archive and the file are closed also when the entry is missing or a read or write fails.
		try {
		   	ZipEntry   zipEntry = zipFile.getEntry(zipEntryName);

			// getTime returns -1 when the entry has no time, and then any existing file counts as
			// up to date. Because of the >=, a file stamped by an earlier extraction with the same
			// time is also skipped.
			if(bNewer && outFile.exists() && (outFile.lastModified() >= zipEntry.getTime()))
		   	{
		   		zipFile.close();
		   		return false;
		   	}

			os = new FileOutputStream(outFile);			
			InputStream is = zipFile.getInputStream(zipEntry);
			long    size = zipEntry.getSize(); 
			byte[]  buff = new byte[EXTRACT_BUFFER_SIZE];

			// Example: an entry of 150000 bytes gives 2 full chunks (131072 bytes) and a final
			// write of 18928 bytes.
			int bigwrites = (int) (size / EXTRACT_BUFFER_SIZE);
			int littlewrite = (int) (size % EXTRACT_BUFFER_SIZE);
		
			for (int i=0;i<bigwrites;i++)
			{
				int buffPosn = 0;

				int toRead = EXTRACT_BUFFER_SIZE - buffPosn;
				while (toRead > 0)
				{
					// A single read may return fewer bytes than asked for, so this loop keeps
					// reading until the chunk is full before it is written.
					buffPosn += is.read(buff, buffPosn, toRead);
					toRead = EXTRACT_BUFFER_SIZE - buffPosn;
				}
				os.write(buff, 0, EXTRACT_BUFFER_SIZE);
			}

			// Here the last partial chunk is read the same way, sized by littlewrite.
			int buffPosn = 0;

			int toRead = littlewrite - buffPosn;
			while (toRead > 0)
			{
				buffPosn += is.read(buff, buffPosn, toRead);
				toRead = littlewrite - buffPosn;
			}
			os.write(buff, 0, littlewrite);
			// Both streams are closed before the time is set, so no later write to the file
			// follows the timestamp change.
			is.close();
			os.close();
		
	        try
	        {
	            // The file is stamped with the entry time, so a later bNewer call finds equal
	            // times and skips it. Any failure here is ignored, and the extraction still
	            // returns true.
	            FileTimeUtils.setFileTime(outFile.getCanonicalPath(), zipEntry.getTime());
	        }
	        catch(Throwable e)
	        {
	        }

		   	zipFile.close();
		   	return true;
		}
		finally {
			if (os != null) os.close();
			zipFile.close();
		}
	}
	
		
	public static boolean reboot()
	{
		return false;
	}
	
	/**
	 * RegCreateKeyEx opens the key, or creates it if it is missing, with KEY_WRITE, an empty class
	 * name and no security attributes. The disposition is read into a throwaway array. A failed
	 * create or set is not reported to the caller.
	 */
	public static void writeRegistryString(String topKey, String keyName, String valueName, String value)
	{
		byte[]  dataBuffer;
		
		int     tkValue = getTopKeyValue(topKey);
		int[]	resultKey = new int[1];

		int lRet = RegCreateKeyEx(tkValue, keyName, 0, "", REG_OPTION_NON_VOLATILE, KEY_WRITE, 0, resultKey, new int[1]);
		if (lRet  == ERROR_SUCCESS)
		{
            // The string is encoded with the file.encoding charset and falls back to the default
            // charset if that name is not supported. The byte count is passed as the data size,
            // and no terminating zero is appended.
            String encoding = System.getProperty("file.encoding");
            try
            {
                dataBuffer = value.getBytes(encoding);
            }
            catch(UnsupportedEncodingException ignore)
            {
                dataBuffer = value.getBytes();
            }
			
			lRet = RegSetValueEx(resultKey[0], valueName, 0, REG_SZ, dataBuffer, dataBuffer.length);
			RegCloseKey(resultKey[0]);
		}
	}
	
	/**
	 * With bFailIfExists true, the copy fails when destName already exists. false is returned on
	 * any failure.
	 */
	public static boolean copyFile(String sourceName, String destName, boolean bFailIfExists)
	{
		return CopyFile(sourceName, destName, bFailIfExists);
	}

	/**
	 * Decides whether symposium.home and the fixed subfolder of the temp path are the same folder,
	 * by comparing the file index numbers that GetFileInformationByHandle returns for each. Each
	 * failed permission assertion returns true, and a missing temp folder returns false.
	 */
	public static boolean isLockdownInstall(Reporter reporter) 
	{

		String   homeName   = System.getProperty("symposium.home");
		String   tempName   = getTempPath() + "CentraOne";
		int		hFile;

		BY_HANDLE_FILE_INFORMATION homeInfo = new BY_HANDLE_FILE_INFORMATION();
		BY_HANDLE_FILE_INFORMATION tempInfo = new BY_HANDLE_FILE_INFORMATION();
        
        // bGood reflects only the lookup for the home folder. tempInfo keeps its initial field
        // values if the temp lookup doesn't run.
        boolean bGood = false;
        
        boolean result = false;
        try
        {
        	try
        	{
            	PolicyEngine.assertPermission(PermissionID.SYSTEM);
            }
            catch(Throwable e)
            {
                reporter.reportException(e);
                return true;
            }      	
        	File tmpDir = new File(tempName);
        	if (!tmpDir.exists())
        	    return false;
        	    
        	try
            {
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
            }
            catch(Throwable e)
            {
                reporter.reportException(e);
                return true;
            }   
            // GENERIC_READ, FILE_SHARE_READ, OPEN_EXISTING, FILE_ATTRIBUTE_DIRECTORY | FILE_FLAG_BACKUP_SEMANTICS
            if ((hFile = Kernel32.CreateFile(homeName, 0x80000000, 1, null, 3, 0x02000010, 0)) != -1 )
            {
            	try
                {
                    PolicyEngine.assertPermission(PermissionID.SYSTEM);
                }
                catch(Throwable e)
                {
                    reporter.reportException(e);
                    return true;
                }
                bGood = Kernel32.GetFileInformationByHandle(hFile, homeInfo);
            }

            // hFile still holds the value from the CreateFile call above. Only a handle that was
            // actually opened gets closed.
            if (hFile != -1)
            {
            	try
                {
                    PolicyEngine.assertPermission(PermissionID.SYSTEM);
                }
                catch(Throwable e)
                {
                    reporter.reportException(e);
                    return true;
                }
                Kernel32.CloseHandle(hFile);
            }
            
            try
            {
                PolicyEngine.assertPermission(PermissionID.SYSTEM);
            }
            catch(Throwable e)
            {
                reporter.reportException(e);
                return true;
            }
			if ((hFile = Kernel32.CreateFile(tempName, 0x80000000, 1, null, 3, 0x02000010, 0)) != -1 )
            {
            	try
                {
                    PolicyEngine.assertPermission(PermissionID.SYSTEM);
                }
                catch(Throwable e)
                {
                    reporter.reportException(e);
                    return true;
                }
                Kernel32.GetFileInformationByHandle(hFile, tempInfo);
            }

            if (hFile != -1)
            {
            	try
                {
                    PolicyEngine.assertPermission(PermissionID.SYSTEM);
                }
                catch(Throwable e)
                {
                    reporter.reportException(e);
                    return true;
                }
                Kernel32.CloseHandle(hFile);
            }
        }
        catch(Throwable e)
        {
            // An exception here skips to the comparison below, which then sees whatever was filled
            // in before the exception.
            reporter.reportStatus("Exception while determining if symosium home is in the temp directory.");
            reporter.reportException(e);
        }

 	    // Matching high and low index words mean both names open one and the same folder, even
 	    // when the two path strings differ.
 	    if ( (bGood == true) && (homeInfo.nFileIndexHigh == tempInfo.nFileIndexHigh) &&	(homeInfo.nFileIndexLow == tempInfo.nFileIndexLow))
 	    	result =  true;
 	    
 	    return result;
	}	
	
	public static void writeRegistryDWORD(String topKey, String keyName, String valueName, int value)
	{
		int     tkValue = getTopKeyValue(topKey);
		int[]	resultKey = new int[1];

		// The key is created if it is missing, exactly as writeRegistryString does.
		int lRet = RegCreateKeyEx(tkValue, keyName, 0, "", REG_OPTION_NON_VOLATILE, KEY_WRITE, 0, resultKey, new int[1]);
		if (lRet  == ERROR_SUCCESS)
		{
			int[]	values = new int[1];
			
            values[0] = value;
			
			// The int[] overload passes the value as its 4 raw bytes, typed REG_DWORD.
			lRet = RegSetValueEx(resultKey[0], valueName, 0, REG_DWORD, values, 4);
			RegCloseKey(resultKey[0]);
		}
	}

    public static void createLinkWithIcon(String destName, String targetFile, String args, String iconPath, int iconIndex, String hotKey)
    {
    }

	private static native int RegCreateKeyEx(int hkey, String keyname, int dwReserved, String className, int dwOptions, int samDesired, int securityAtribs, int[] resultKey, int[] disposition);

	/**
	 * CreateEvent with a name opens the existing event when one already has that name, so this
	 * reaches whatever waits on CLOSEWINDOW_GUID. The event is manual-reset and starts
	 * unsignalled, and the handle is closed right after it is signalled.
	 */
	public static void ClosePreparingWindow()
	{
		try
		{
			if (bSetEventAlreadyCalled == false)
			{
				// open and signal the event that closes the preparing window
				int phEvent = CreateEvent(0, true, false, CLOSEWINDOW_GUID);
				if (phEvent != 0) 
				{
					SetEvent(phEvent);
					CloseHandle(phEvent);
				}
		}
		}
		catch (Throwable t)
		{	}
		finally 
		{
			// The flag is set in finally, so a call that threw or found no event is not retried
			// later.
			bSetEventAlreadyCalled = true;
		}
	}
	
	private static native int RegDeleteValue(int hkey, String keyName);

    /**
     * Matching ignores case and accepts the long or short root name. Any other string falls back
     * to HKEY_CURRENT_USER, and a null topKey throws. Example: "hklm" gives 0x80000002.
     */
    private static int getTopKeyValue(String topKey)
    {
		int		tk;
		
        if (topKey.equalsIgnoreCase("HKEY_CLASSES_ROOT") || topKey.equalsIgnoreCase("HKCR"))
		    tk = HKEY_CLASSES_ROOT;
        else if (topKey.equalsIgnoreCase("HKEY_LOCAL_MACHINE") || topKey.equalsIgnoreCase("HKLM"))
		    tk = HKEY_LOCAL_MACHINE;
		else if (topKey.equalsIgnoreCase("HKEY_USERS") || topKey.equalsIgnoreCase("HKU"))
		    tk = HKEY_USERS;
		else if (topKey.equalsIgnoreCase("HKEY_PERFORMANCE_DATA") || topKey.equalsIgnoreCase("HKPD"))
		    tk = HKEY_PERFORMANCE_DATA;
		else
		    tk = HKEY_CURRENT_USER;
        
        return(tk);
    }
    		
	public static String getTempPath()
	{ 
		// The first call only measures the path, and 8 bytes of slack are added. trim then strips
		// the leftover zero bytes, since it removes every char up to ' '.
		int length = GetTempPath(0, new byte[2]) + 8;
		byte[] buffer =  new byte[length];
		GetTempPath(length, buffer);
		
		return new String(buffer).trim();
	}

	/**
	 * Returns null until getDownloadChoice has run. After that it gives the path from the most
	 * recent dialog.
	 */
	public static String getModuleLocalPath()
	{
		String path = null;
		if (upgradeQuestionDlg != null)
			path = upgradeQuestionDlg.getPath();

		return path;
	}

	public static String getEnvironmentVariable(String name)
    {
        int bufferSize = 0;
        byte[] buffer;

        // With no buffer, the call returns the size needed including the terminating zero. That
        // zero is kept in the decoded string as a trailing character. A missing variable returns
        // 0, which yields "".
        bufferSize = GetEnvironmentVariable(name, null, 0);
        buffer = new byte[bufferSize];
        GetEnvironmentVariable(name, buffer, bufferSize);
        return new String(buffer);
    }

	public static void setEnvironmentVariable(String name, String value)
    {
        SetEnvironmentVariable(name, value);
    }

	/**
	 * dwPlatformId 1 identifies the Windows 9x family. A failed permission check or native call
	 * also returns false.
	 */
	public static boolean isWindows9x()
	{
		OSVERSIONINFO os = new OSVERSIONINFO();
        // GetVersionEx requires the size field to be set before the call.
        os.dwOSVersionInfoSize = DllLib.sizeOf(os);
		try
        {
        	try
        	{
        		PolicyEngine.assertPermission(PermissionID.SYSTEM);
        	}
        	catch(Throwable e)
            {
             return false;
            }
			GetVersionEx(os);
		}
		catch(Throwable e)
		{
			return false;
		}
		if ((os.dwPlatformId != 1))
		{
			return false;
		}
		return true;
	}
	public static boolean addToPermanentPath(String strDir)
    {
        return false;
    }
	
	public static String getFileVersion(String fileName)
    {
        FileVersionInformation info = new FileVersionInformation(fileName);
        // getProperty returns null when the file has no FileVersion entry.
        return ((Properties) info).getProperty("FileVersion");
    }

	public static int getDownloadChoice(String contentName, String contentDesc, String text, int timeout)
	{
		 // The dialog is kept so that getModuleLocalPath can ask it for its path later.
		 upgradeQuestionDlg  = new UpgradeQuestion(contentName, contentDesc, text, timeout);
		 return upgradeQuestionDlg.getChoice();
	}

	/**
	 * drivePath can name any folder on the volume. The result is the total free bytes on the
	 * volume, which can exceed the bytes available to this caller.
	 */
	public static long GetDiskFreeSpace(String drivePath) throws Exception
	{
		long[] FreeBytesAvailableToCaller = new long[1];
		long[] TotalNumberOfBytes = new long[1];
		long[] TotalNumberOfFreeBytes = new long[1];
		
		if (GetDiskFreeSpaceEx(drivePath, FreeBytesAvailableToCaller, TotalNumberOfBytes, TotalNumberOfFreeBytes) == 0)
		{
			throw new Exception("Call to native method, GetDiskFreeSpaceEx(), did not succeed.");
		}
		
		return TotalNumberOfFreeBytes[0];
	}
	public static void deleteRegistryValue(String topKey, String keyName, String valueName)
	{
		int     tkValue = getTopKeyValue(topKey);
		int[]	resultKey = new int[1];

		// Only KEY_SET_VALUE is requested. A missing key makes this a silent no-op, and the result
		// of the delete is not checked.
		int lRet = RegOpenKeyEx(tkValue, keyName, 0, KEY_SET_VALUE, resultKey);
		if (lRet  == ERROR_SUCCESS)
		{
			RegDeleteValue(resultKey[0], valueName);
			RegCloseKey(resultKey[0]);
		}
	}

	public static String getStartMenuDirectory()
	{
		String startMenuDirectory = "";
		// The all-users Programs folder is tried first. The per-user value is used when that one
		// is empty or names a folder that does not exist.
		startMenuDirectory = SystemTools.getRegistryString("HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Programs");
		if (startMenuDirectory == null || startMenuDirectory.equals("") || !(new File(startMenuDirectory).exists()))
		{
			// fall back to the current user's setting
			startMenuDirectory = SystemTools.getRegistryString("HKEY_CURRENT_USER", "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Programs");
		}
		
		// The fallback value is not checked, so "" can be returned.
		return startMenuDirectory;
	}

	public static void acquireMutex(String strMutexName)
	{
		// With bInitialOwner true, a new mutex is owned at once. If the mutex already exists, the
		// wait blocks with no timeout until its holder lets go. The handle stays open and is not
		// released here.
		int hMutex = CreateMutex(0, true, strMutexName);
		// see if we got it
		if (hMutex != 0) 
		{
			WaitForSingleObject(hMutex, INFINITE);
		}
	}

	private static native int RegCloseKey(int hkey);

    /**
     * Deletes targetDir and every folder below it that ends up empty, working bottom-up. Every
     * recursive call runs the guards again.
     */
    public static void deleteEmptyDirectories(File targetDir) 
    {
		try 
		{
			File homeDir = new File(System.getProperty("symposium.home"));
			// The path is lower-cased and any trailing separator is removed, so "C:\" becomes "c:"
			// and is caught by the drive-root test.
			String deleteDirCanonicalName = targetDir.getCanonicalPath().toLowerCase();
			if (deleteDirCanonicalName.endsWith(File.separator)) {
				deleteDirCanonicalName = deleteDirCanonicalName.substring(0, deleteDirCanonicalName.length() - 1);
			}
			
			// ensure that we back out immediately if the home dir, a drive root or the program files dir is being considered for deletion
			if (homeDir.getCanonicalPath().toLowerCase().equals(deleteDirCanonicalName))
			{
				// we matched the home dir, so back out
				return;
			}
			else if (deleteDirCanonicalName.length() == 2 && deleteDirCanonicalName.charAt(1) == ':')
			{
				// we got the root dir for a drive, so back out immediately
				return;
			}
			else if (((deleteDirCanonicalName.substring(3).equals("program files") ||
						deleteDirCanonicalName.substring(3).startsWith("progra~")) &&
					   deleteDirCanonicalName.substring(3).indexOf(File.separatorChar) == -1))
			{
				// we get the path for either the program files dir or its short-name counterpart, so back out
				return;				
			}
		} 
		catch (Throwable t) 
		{
			// somehow, we encountered a problem - certainly back out before deleting anything
			return;
		}
    	
		// list also returns null for a plain file or an unreadable path, and that case reaches
		// delete as well.
		String[] filesAndDirsInTargetDir = targetDir.list();
		
		if (filesAndDirsInTargetDir == null || filesAndDirsInTargetDir.length == 0) 
		{
			// we got an empty list here, so try to erase this dir
			targetDir.delete();	
		} 
		else 
		{
			File fileOrDir;
			// we've got files here; check for subdirs in case they're empty
			for (int i = 0; i < filesAndDirsInTargetDir.length; i++) 
			{
				// Only subfolders are recursed into. Files stay, and any file that stays keeps
				// this folder from being deleted.
				fileOrDir = new File(targetDir, filesAndDirsInTargetDir[i]);
				if (fileOrDir.isDirectory()) 
				{
					deleteEmptyDirectories(fileOrDir);
				}
			}
			// after trying to delete the subdirs, check to see if we can delete this dir
			filesAndDirsInTargetDir = targetDir.list();
			if (filesAndDirsInTargetDir == null || filesAndDirsInTargetDir.length == 0) 
			{
				targetDir.delete();
			}
		} 
	}
}
// SystemTools
