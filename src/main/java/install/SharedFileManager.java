package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public final class SharedFileManager {
	private Properties	m_fileTable;
	private String		m_fileName;
	private Reporter	m_reporter = null;
	private boolean		m_bSaved = true;

	private static SharedFileManager m_sharedFileMgr = null;

		void removeAll() {
			m_fileTable.clear();
		}
		
	/**
	 * Initializes a shared file object.
	 *
	 */
	SharedFileManager() {
		m_reporter = Reporter.getInstance(); 
		
		// get the file name of the properties file to use
		String smartclientAppDir = System.getProperty("symposium.home");

		// save the full path name to the properties file
		m_fileName = new StringBuffer().append(smartclientAppDir).append(File.separator)
			.append("properties").append(File.separator)
			.append("sharedfiles.properties").toString();		

		// create the properties file object
		m_fileTable = new Properties();

		// check for an old serialized database file and convert it if needed
		String oldDatabaseName = new StringBuffer().append(smartclientAppDir).append(File.separator)
		.append("properties")	.append(File.separator)
		.append("sharedfiles.db").toString();
		File oldFile = new File(oldDatabaseName);
		if (oldFile.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(oldFile);
				ObjectInputStream objectInput = new ObjectInputStream(inputStream);
				Object objectsIn = objectInput.readObject();
				objectInput.close();
				inputStream.close();
				
				if (objectsIn instanceof Hashtable) {
					Hashtable db = (Hashtable)objectsIn;
					
					 // copy every entry of the old table into this one
					for (Enumeration e = db.keys() ; e.hasMoreElements() ;) {
						 String key = (String)e.nextElement();
						 String strRefCount = (String)db.get(key);
					 	 m_fileTable.put(key, strRefCount);
					}
				}
				} catch (Exception e) {
					// an unreadable old database file is ignored; it is deleted below
			}
			oldFile.delete();
			// the converted table is now kept only here, so it is saved
			m_bSaved = false;
		} else {
			// load the file's existing data
			File sharedFile = new File(m_fileName);
			if (sharedFile.exists()) {
				try {
					FileInputStream inFile = new FileInputStream(sharedFile);
					try {
						m_fileTable.load(inFile);
					}
					finally {
						inFile.close();
					}
				}
				catch (FileNotFoundException e) {
					// only advanced troubleshooting -> no output
				}
				catch (IOException e){ 
					m_reporter.reportError(Reporter.UNABLE_TO_READ_SHARED_FILE_DB);
					m_reporter.reportException(e);
					sharedFile.delete();
				}
			}
		}
	}

	/**
	 * Increments the specified file.  If the file exists in the database,
	 * its counter is incremented, otherwise entry is created and set to 1.
	 *
	 * @param fileName filename to be incremented
	 */
	public void increment(String fileName) {
		m_bSaved = false;
		String strKey = getKeyFromFileName(fileName);
		String strRefCount = m_fileTable.getProperty(strKey);
		if (strRefCount == null) {
			m_fileTable.put(strKey, "1");
		} else {
			int refCount;						
			try {
				refCount = Integer.parseInt(strRefCount.trim());
			}
			catch (NumberFormatException e) {
				refCount = 0;
			}
			m_fileTable.remove(strKey);			
			m_fileTable.put(strKey, Integer.toString(refCount + 1));
		}			
		return;
	}

	void deleteDatabaseFile() {
		new File(m_fileName).delete();
		// nothing is left to save, so the file is not written again at exit
		m_bSaved = true;
	}
	
	// this routine takes a file and converts it to the key used in the shared file table.
	private static String getKeyFromFileName(String fileName) {
		return SystemTools.getShortFileName(fileName).toLowerCase().replace('\\', '/').replace(':', '|');
	}
	
	/**
	 * Decrements the specified file.  If the file is not in
	 * the database, it is deleted.  If the file is in the
	 * database its counter is decremented by one.  If the count
	 * reaches 0, the file in the database is removed and the
	 * local file is deleted.
	 *
	 * @param fileName Filename to be decremented
	 */
	public void decrement(String fileName) {
		String strKey = getKeyFromFileName(fileName);
		String strRefCount = m_fileTable.getProperty(strKey);
		if (strRefCount == null) {
			File file = new File(fileName);
			// only delete if it exists
			if (file.exists()) file.delete();
		} else {
			m_bSaved = false;
			int refCount;
			try {
				refCount = Integer.parseInt(strRefCount.trim());	
			}
			catch (NumberFormatException e) {
				refCount = 1;
			}
			if ((refCount == 1) || (refCount == 0)) {
				File file = new File(fileName);
				// only delete if it exists
				if (file.exists()) file.delete();
				m_fileTable.remove(strKey);
			} else {
				m_fileTable.remove(strKey);
				m_fileTable.put(strKey, Integer.toString(refCount - 1));
			}
		}
		return;
	}

	/**
	 * Save the database back to the file.
	 */
	public void save() { 
		// save the database if it has changed
		if (m_bSaved == false) {
			File newFile = new File(m_fileName);
			// the table is written beside the old file, which stays when the write fails
			File tempFile = new File(m_fileName + ".new");

			// save the updated file
			try {
				// store, unlike save, reports a failed write, and the table stays unsaved
				FileOutputStream outFile = new FileOutputStream(tempFile);
				try {
					m_fileTable.store(outFile, "Centra Symposium SmartClient Shared File Database");
				}
				finally {
					outFile.close();
				}
				// remove the old file
				if (newFile.exists()) newFile.delete();
				tempFile.renameTo(newFile);
				m_bSaved = true;
			}
			catch (IOException e) {
				tempFile.delete();
				m_reporter.reportError(Reporter.UNABLE_TO_SAVE_SHARED_FILE_DB);
				m_reporter.reportException(e);
			}
		}
	}

	/**
	 * Save the database if it has changed on finalize.
	 */
	public void finalize() { 
		save();
	}

	/**
	 * Removes an item from the database completely.
	 *
	 * @param fileName Filename to be removed
	 */
	public void remove(String fileName) {
		String strKey = getKeyFromFileName(fileName);
		if (m_fileTable.getProperty(strKey) != null) {
			m_bSaved = false;
			m_fileTable.remove(strKey);
		}
		return; 
	}

	/**
	 * Returns the shared file instance this class.
	 *
	 * @return this shared file instance
	 */
	static SharedFileManager getInstance() {
		if (m_sharedFileMgr == null) m_sharedFileMgr = new SharedFileManager();
		return m_sharedFileMgr;
	}
}
