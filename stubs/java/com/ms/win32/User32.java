package com.ms.win32;

/**
 * Stand-in for the Microsoft VM's com.ms.win32.User32. This machine has no Windows windows, so
 * FindWindow finds none and PostMessage does nothing.
 */
public class User32
{
    public static int FindWindow(String lpClassName, String lpWindowName)
    {
        return 0;
    }

    public static boolean PostMessage(int hWnd, int Msg, int wParam, int lParam)
    {
        return false;
    }
}
