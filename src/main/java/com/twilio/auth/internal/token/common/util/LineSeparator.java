package com.twilio.auth.internal.token.common.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Provides access to the system-dependent line separator, resolved once when the class is loaded.
 * Falls back to the platform format separator and finally to "\n" when the property can't be read.
 */
public final class LineSeparator
{
    private static String lineSeparator;

    /**
     * Reads the property inside a privileged block so that restricted caller permissions don't
     * block it. Any exception falls through to "%n", which formats as the platform separator, and
     * then to "\n" as the last resort.
     */
    static
    {
        try
        {
            lineSeparator = AccessController.doPrivileged(new PrivilegedAction<String>()
            {
                public String readProperty() {
                    return System.getProperty("line.separator");
                }

                @Override
                public String run()
                {
                    return readProperty();
                }
            });
        }
        catch (Exception e)
        {
            try
            {
                lineSeparator = String.format("%n");
            }
            catch (Exception ex)
            {
                lineSeparator = "\n";
            }
        }
    }

    /**
     * Return the system line separator.
     */
    public static String getLineSeparator()
    {
        return lineSeparator;
    }
}
