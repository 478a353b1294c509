package install;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FileTimeUtils {
    
    private class SYSTEMTIME {
        short wYear;
        short wMonth;
        short wDayOfWeek;
        short wDay;
        short wHour;
        short wMinute;
        short wSecond;
        short wMilliseconds;
        
        /**
         * Fields are taken from a GMT calendar and shifted to 1-based months and a 0-based
         * weekday. For example, January gives 1 and Sunday gives 0.
         */
        SYSTEMTIME(long time) {
            // create Calendar Object based on GMT
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            
            // set the calendar's time
            calendar.setTime(new Date(time));
            
            // fill in the fields from the calendar
            wYear = (short) calendar.get(Calendar.YEAR);
            wMonth = (short) (calendar.get(Calendar.MONTH) + 1); // make it 1 based
            wDayOfWeek = (short) (calendar.get(Calendar.DAY_OF_WEEK) - 1); // make it 0 based, Sunday = 0
            wDay = (short) calendar.get(Calendar.DATE);
            wHour = (short) calendar.get(Calendar.HOUR_OF_DAY);
            wMinute = (short) calendar.get(Calendar.MINUTE);
            wSecond = (short) calendar.get(Calendar.SECOND);
            wMilliseconds = (short) calendar.get(Calendar.MILLISECOND);
        }
        
    }
    
    private class FILETIME {
        int lowDateTime;
        int highDateTime;
        
        FILETIME(long time) {
            SYSTEMTIME st = new SYSTEMTIME(time);
            SystemTimeToFileTime(st, this);
        }
        
    }
    
    /**
     * One shared instance is needed because SYSTEMTIME and FILETIME are inner classes and need an
     * enclosing object.
     */
    static private FileTimeUtils fileTimeObj = new FileTimeUtils();
    private static final int GENERIC_WRITE = 0x40000000;
    
    /**
     * OPEN_EXISTING makes CreateFile fail rather than create a missing file.
     */
    private static final int OPEN_EXISTING = 3;
    
    // Converts a SYSTEMTIME structure to a FILETIME structure. A SYSTEMTIME structure represents a date and time
    // using individual members for the month, day, year, day of the week, hour, minute, second, and millisecond.
    // A FILETIME structure is a 64-bit value representing the number of 100-nanosecond intervals since January 1, 1601.
    static native boolean SystemTimeToFileTime(SYSTEMTIME st, FILETIME ft);

    static public void setFileTime(String file, long accessTime) throws IOException{
        fileTimeObj.internalSetFileTime(file, accessTime, -1);
    }

    static public void setFileTime(String file, long accessTime, long creationTime) throws IOException{
        fileTimeObj.internalSetFileTime(file, accessTime, creationTime);
    }
    
    /**
     * A creationTime of -1 means accessTime is used for all three times. Otherwise only the
     * creation time differs, and the write time equals the access time.
     */
    private void internalSetFileTime(String file, long accessTime, long creationTime) throws IOException{
        int handle = CreateFile(file, GENERIC_WRITE, 0, 0, OPEN_EXISTING, 0, 0);
        
        // A handle of zero or less counts as failure to open.
        if (handle <= 0) {
            throw new IOException("Could not open file " + file);
        }
        
        boolean success;
        FILETIME cTime = new FILETIME(accessTime);
        if(creationTime == -1) {
            success = SetFileTime(handle, cTime, cTime, cTime);
        } else {
            FILETIME creTime = new FILETIME(creationTime);
            success = SetFileTime(handle, creTime, cTime, cTime);
                        
        }
        // The handle is closed on both the failure and the success path.
        if (!success) {
            CloseHandle(handle);
            throw new IOException("Could not set file time on " + file);
        }
        CloseHandle(handle);
    }
    
   
    private native static boolean SetFileTime(int handle, FILETIME creationTime, FILETIME accessTime, FILETIME writeTime);
    
    private native static int CreateFile(String fileName, int iAccess, int iShare, int iSecurity, int iFlags, int iAttr, int iHandleTemplate);
    
    private native static void CloseHandle(int handle);
    
}
