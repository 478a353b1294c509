package com.ms.win32;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.Kernel32: a handle names an existing file or
 * folder, and its file index is the file's inode on this machine.
 */
public class Kernel32
{
    private static Hashtable handles = new Hashtable();
    private static int lastHandle = 0;

    /**
     * Opens an existing file or folder; -1 (INVALID_HANDLE_VALUE) when it is missing.
     */
    public static synchronized int CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode,
        Object lpSecurityAttributes, int dwCreationDisposition, int dwFlagsAndAttributes, int hTemplateFile)
    {
        File file = new File(lpFileName);
        if (!file.exists())
            return -1;
        handles.put(new Integer(++lastHandle), file);
        return lastHandle;
    }

    public static boolean GetFileInformationByHandle(int hFile, BY_HANDLE_FILE_INFORMATION info)
    {
        File file = (File) handles.get(new Integer(hFile));
        try
        {
            long inode = ((Number) Files.getAttribute(file.toPath(), "unix:ino")).longValue();
            info.nFileIndexHigh = (int) (inode >>> 32);
            info.nFileIndexLow = (int) inode;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean CloseHandle(int hObject)
    {
        return handles.remove(new Integer(hObject)) != null;
    }
}
