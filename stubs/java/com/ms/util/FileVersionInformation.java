package com.ms.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the Microsoft VM's com.ms.util.FileVersionInformation. It holds "FileVersion" as
 * "a.b.c.d", read from the fixed file information (VS_FIXEDFILEINFO) of a Windows executable's
 * version resource, and nothing when the file has none.
 */
public class FileVersionInformation extends Properties
{
    private static final int SIGNATURE = 0xFEEF04BD;

    public FileVersionInformation(String fileName)
    {
        try
        {
            byte[] data = Files.readAllBytes(new File(fileName).toPath());
            if (data.length < 2 || data[0] != 'M' || data[1] != 'Z')
                return;
            for (int i = 0; i + 16 <= data.length; i++)
            {
                if (readInt(data, i) == SIGNATURE)
                {
                    int ms = readInt(data, i + 8);
                    int ls = readInt(data, i + 12);
                    put("FileVersion", (ms >>> 16) + "." + (ms & 0xFFFF) + "." + (ls >>> 16) + "." + (ls & 0xFFFF));
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }
}
