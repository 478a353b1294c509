package install;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Single shared logger. It writes timestamped lines to a log file and looks up message text under
 * "message.id.<id>" in the installer properties.
 */
public final class Reporter {

// The bases for error messages, strings and status messages.  The message id
// is calculated by adding an offset to the base.  e.g. error NO_PARAM has an
// error id of 1 which equals 100 plus 1, or 101.
    private static final int ERROR_BASE = 100;
    /**
     * Each id is base plus offset, so STACK_TRACE is 501 and is looked up as "message.id.501".
     */
    private static final int STRING_BASE = 500;
    private static final int STATUS_BASE = 600;

// Errors
    public static final int NO_PARAM = ERROR_BASE + 1;
    public static final int FILE_NOT_FOUND = ERROR_BASE + 2;
    public static final int UNHANDLED_EXCEPTION = ERROR_BASE + 3;
    public static final int UNABLE_TO_READ_SHARED_FILE_DB = ERROR_BASE + 4;
    public static final int UNABLE_TO_SAVE_SHARED_FILE_DB = ERROR_BASE + 5;
    public static final int UNABLE_TO_FIND_DLL = ERROR_BASE + 6;
    public static final int UNABLE_TO_EXTRACT_BOOT_STRAP = ERROR_BASE + 7;
    public static final int UNABLE_TO_REBOOT = ERROR_BASE + 8;
    public static final int UNABLE_TO_LAUNCH = ERROR_BASE + 9;
    public static final int UNABLE_TO_DOWNLOAD_PACKAGE_LIST = ERROR_BASE + 10;
    public static final int UNABLE_TO_READ_PACKAGE_LIST = ERROR_BASE + 11;
    public static final int UNABLE_TO_DOWNLOAD_FILE = ERROR_BASE + 12;


// These are a couple of values reserved for the functions which load
// messages.  NO_STRING is used if nothing was loaded for a message id,
// STACK_TRACE is used to look up a string to use for preceding a stack trace
// with appropriate text such as 'Exception caught.  Stack trace:'.
    private static final int NO_STRING = 0;
    private static final int STACK_TRACE = STRING_BASE + 1;
    private static final int LOG_FILE_OPENED = STRING_BASE + 2;
    public static final int PROXY_AUTH_PROMPT = STRING_BASE + 3;
    public static final int UNUSED_STRINGBASE_4 = STRING_BASE + 4;

    public static final int APP_TITLE = STRING_BASE + 5;
    public static final int UNUSED_STRINGBASE_6 = STRING_BASE + 6;

    public static final int PROXY_AUTH_PROMPT_2 = STRING_BASE + 7;

// Status messages and trace messages
    public static final int NO_CUSTOM_INSTALLER = STATUS_BASE + 1;
    public static final int INSTALL_MODE_INITIATED = STATUS_BASE + 2;
    public static final int UNINSTALL_MODE_INITIATED = STATUS_BASE + 3;
    public static final int VERIFY_MODE_INITIATED = STATUS_BASE + 4;
    public static final int BEGIN_PROCESSING_FILE = STATUS_BASE + 5;
    public static final int END_PROCESSING_FILE = STATUS_BASE + 6;
    public static final int STATUS_CLASSPATH = STATUS_BASE + 7;
    public static final int SMARTCLIENT_DLL_NOT_FOUND = STATUS_BASE + 8;
    public static final int LOADING_DLL = STATUS_BASE + 9;
    public static final int LAUNCH_COMMAND = STATUS_BASE + 10;

    private static final String LOG_FILE_NAME = "sclog.txt";
    private static final String OLD_LOG_FILE_NAME = "oldsclog.txt";
    private static final String LOG_DIR_NAME = "logs";
    private static final String LIB_DIR_NAME = "lib";
    private static final String PROPS_DIR_NAME = "properties";
    private static final String PROPS_FILE_NAME = "smartclient.properties";
    private static final String MESSAGE_ID_PREFIX = "message.id.";
    private static final String SMARTCLIENT_JAR = "installer.jar";
    private static final String SMARTCLIENT_RESOURCES_FILE_PREFIX = "installerresouces";
    private PrintWriter printWriter;
    private DateFormat dateFormatter;
    private String sympHome;
    private Properties props;
    private String lastError = null;
    private String logFileName;

    public void reportStatus(int messageId) {
        // Formats with no insertions.
        reportStatus(messageId, new String[0]);
    }

    /**
     * Logs the text as given, without a message lookup.
     */
    public void reportStatus(String messageToLog) {
        // Log the message to a file
        printWriter.println(dateFormatter.format(new Date()) + ": " +
                messageToLog);
    }

    public void reportStatus(int messageId, String[] params) {
        String messageToLog =
                dateFormatter.format(new Date()) + ": "
                        + formatMessage(
                        messageId,
                        params
                );

        printWriter.println(messageToLog);
    }

    /**
     * Returns null when the id has no entry; callers supply their own fallback text.
     */
    public String loadString(int idString) {
        return props.getProperty(MESSAGE_ID_PREFIX + idString);
    }

    public Reporter() throws IOException {
        sympHome = System.getProperty("symposium.home");

        File logDir;

        // Without symposium.home the log directory, the properties and the jar are relative to the
        // working directory.
        if (sympHome == null) {
            sympHome = ".";
            logDir =
                    new File("." + File.separator + LOG_DIR_NAME);
        } else {
            logDir =
                    new File(
                            sympHome + File.separator + LOG_DIR_NAME
                    );
        }

        logDir.mkdirs();

        // If log file is larger than 100KB, start a new one.
        File logFile = new File(logDir, LOG_FILE_NAME);

        // Rotates once the log passes 100 KB (102400 bytes). Only one old copy is kept, and the
        // results of delete and rename are not checked.
        if (logFile.exists() && (logFile.length() > 100 * 1024)) {
            File oldLogFile = new File(logDir, OLD_LOG_FILE_NAME);

            if (oldLogFile.exists()) {
                oldLogFile.delete();
            }

            logFile.renameTo(oldLogFile);
        }

        try {
            // Appends, and auto-flushes on println, so each line reaches the file at once.
            logFileName = logDir.toString() + File.separator + LOG_FILE_NAME;
            printWriter =
                    new PrintWriter(
                            new FileWriter(logDir.toString() +
                                    File.separator +
                                    LOG_FILE_NAME,
                                    true),
                            true
                    );

        } catch (IOException ioe) {

            // If this also fails, the IOException leaves the constructor.
            String tempFileName =
                    SystemTools.getTempPath() + LOG_FILE_NAME;

            printWriter =
                    new PrintWriter(
                            new FileWriter(tempFileName, true),
                            true
                    );
            logFileName = tempFileName;


        }

        // Medium-length date and time in the default locale.
        dateFormatter =
                DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.MEDIUM
                );

        File propsDir =
                new File(
                        sympHome + File.separator + PROPS_DIR_NAME);

        propsDir.mkdirs();

        props = new Properties();

        File propsFile =
                new File(propsDir, PROPS_FILE_NAME);

        // Without a properties file on disk, the defaults are read from the entry inside
        // lib/installer.jar; nothing is written back.
        if (!propsFile.exists()) {

            File smartClientJar =
                    new File(
                            sympHome + File.separator
                                    + LIB_DIR_NAME + File.separator
                                    + SMARTCLIENT_JAR
                    );

            ZipFile smartClientZipFile =
                    new ZipFile(smartClientJar);

            // Closing the jar also closes its entry stream, whether or not the read worked.
            try {
                ZipEntry propsZipEntry =
                        smartClientZipFile.getEntry(PROPS_FILE_NAME);

                InputStream propsInputStream =
                        smartClientZipFile.getInputStream(propsZipEntry);

                // Requires the entry's size to be recorded in the jar.
                byte[] propsBytes =
                        new byte[(int) propsZipEntry.getSize()];

                // A single read may return fewer bytes than requested, so loop
                // until the whole entry has been read.

                int bytesRead = 0;
                while (bytesRead < propsBytes.length) {
                    bytesRead += propsInputStream.read(propsBytes, bytesRead,
                            propsBytes.length - bytesRead);
                }
                propsInputStream.close();

                props.load(new ByteArrayInputStream(propsBytes));
            }
            finally {
                smartClientZipFile.close();
            }

        }
        else {
            FileInputStream fis = new FileInputStream(propsFile);

            props.load(fis);

            fis.close();
        }

        // The properties are loaded first so this opening line can use their text.
        String openStr = loadString(LOG_FILE_OPENED);

        if (openStr == null)
            openStr = "***** Log file opened. *****";

        printWriter.println(
                dateFormatter.format(new Date())
                        + ": " + openStr
        );

    }

    /******************************************************************************
     * deleteLogFile
     *****************************************************************************/
    void deleteLogFile() {
        new File(logFileName).delete();

    }

    /******************************************************************************
     * reportException
     *****************************************************************************/
    public void reportException(Throwable t) {

        // The error line also goes to stderr and becomes lastError.
        reportError(
                UNHANDLED_EXCEPTION,
                new String[]{t.toString()}
        );

        String stackDesc = loadString(STACK_TRACE);

        if (stackDesc == null)
            stackDesc = "Stack trace:";

        // The stack trace goes only to the log file.
        printWriter.println(stackDesc);

        t.printStackTrace(printWriter);

    }

    /******************************************************************************
     * formatMessage(int id, String[] insertions)
     * This function loads the message string for the given id from the
     *   properties, then passes it, along with an array of substitutions, to
     *   the string substitution routine which returns the formatted string.
     *   If no string exists for the id, the NO_STRING message is formatted
     *   with the id instead; if that is missing too, a fixed text naming the
     *   id is returned.
     *****************************************************************************/
    public String formatMessage(int id, String[] insertions) {

        String resString = loadString(id);

        if (resString != null) {
            // The id's own text is used when present.
            return formatMessage(resString, insertions);
        }
        else {

            // Fall back to the generic message used for ids without text.

            String noStringStr = loadString(NO_STRING);

            if (noStringStr != null)

                    return formatMessage(
                            noStringStr,
                            new String[]{
                                    String.valueOf(id)}
                    );
            else return "No text is available for message id " + id;
        }

    }

    /******************************************************************************
     *  formatMessage - returns a formatted string given the resource string and
     insertions
     * SEE ALSO:  formatMessage (int id, String[] insertions)
     *****************************************************************************/

    public String formatMessage(
            String resString,
            String[] insertions
    ) {
        // MessageFormat replaces {n} with insertions[n]; a single quote must be doubled to show
        // literally.
        return (MessageFormat.format(resString, insertions));

    }

    /******************************************************************************
     * reload
     *****************************************************************************/
    void reload() {

        File propsDir =
                new File(
                        sympHome + File.separator + PROPS_DIR_NAME);

        propsDir.mkdirs();

        File propsFile =
                new File(propsDir, PROPS_FILE_NAME);

//****did the File exists
        if (propsFile.exists()) {

            try {
                FileInputStream fis = new FileInputStream(propsFile);

                // Loads over the current entries: keys in the file replace old values and the
                // others stay. Read failures leave the current text in place.
                props.load(fis);

                fis.close();
            } catch (IOException ioe) {
            }
        }
    }

    /******************************************************************************
     * reportError
     * Report error only, with no Parameter
     *****************************************************************************/
    public void reportError(int messageId) {

        // One null insertion, so a {0} in the text prints as "null".
        reportError(
                messageId,
                new String[1]
        );
    }

    /******************************************************************************
     * reportError
     * Report error with Parameter
     *****************************************************************************/
    public void reportError(
            int messageId,
            String[] params) {
        String messageToLog =
                dateFormatter.format(new Date()) + ": "
                        + formatMessage(
                        messageId,
                        params
                );

        printWriter.println(messageToLog);

        // Print the message to stderr
        System.err.println(messageToLog);

        // Keeps the full logged line, timestamp included.
        lastError = messageToLog;
    }

    /******************************************************************************
     * getPrintWriter
     *****************************************************************************/
    PrintWriter getPrintWriter() {
        return printWriter;
    }

    /******************************************************************************
     * getLastError
     *****************************************************************************/
    public String getLastError() {
        return lastError;
    }

    private static Reporter reporter = null;

    /******************************************************************************
     * getInstance
     *****************************************************************************/
    public static Reporter getInstance() {
        // Created on first use. A failure ends the process with status 1, so this method never
        // returns null.
        if (reporter == null) {

        try {
            reporter = new Reporter();
        } catch (IOException ioe) {
            SystemTools.messageBox(
                    "Centra SmartClient",
                    "Unable to create log file - exiting",
                    SystemTools.MB_ICONERROR
            );
            System.err.println("Unable to create log file");
            System.exit(1);
        }

        }

        return reporter;

    }

}  /* eof Reporter.java */
