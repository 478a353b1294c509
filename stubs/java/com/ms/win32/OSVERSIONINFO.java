package com.ms.win32;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.OSVERSIONINFO: the fields that
 * install.SystemTools.isWindows9x sets and reads. GetVersionEx fills them.
 */
public class OSVERSIONINFO
{
    public int dwOSVersionInfoSize;
    public int dwMajorVersion;
    public int dwMinorVersion;
    public int dwBuildNumber;
    public int dwPlatformId;
}
