package com.ms.win32;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.BY_HANDLE_FILE_INFORMATION: the file index that
 * install.SystemTools.isLockdownInstall compares.
 */
public class BY_HANDLE_FILE_INFORMATION
{
    public int nFileIndexHigh;
    public int nFileIndexLow;
}
