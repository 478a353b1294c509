package com.ms.dll;

import java.util.Vector;

/**
 * Stand-in for the Microsoft VM's com.ms.dll.DllLib. Structures have the size of their int
 * fields, and a global memory handle names a block kept here, which holds what is written to it.
 */
public class DllLib
{
    private static Vector blocks = new Vector();

    public static int sizeOf(Object structure)
    {
        return structure.getClass().getFields().length * 4;
    }

    public static int getLastWin32Error()
    {
        return 0;
    }

    public static synchronized int allocHGlobal(int size)
    {
        blocks.addElement(new byte[size]);
        return blocks.size();
    }

    public static int stringToHGlobalAnsi(String value)
    {
        byte[] text = value == null ? new byte[0] : value.getBytes();
        int handle = allocHGlobal(text.length + 1);
        System.arraycopy(text, 0, (byte[]) blocks.elementAt(handle - 1), 0, text.length);
        return handle;
    }

    public static void write4(int ptr, int offset, int value)
    {
        byte[] block = (byte[]) blocks.elementAt(ptr - 1);
        for (int i = 0; i < 4; i++)
            block[offset + i] = (byte) (value >>> (8 * i));
    }
}
