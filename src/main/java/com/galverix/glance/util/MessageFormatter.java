/*
 * Formats numbers with padding and fills MessageFormat patterns.
 */
package com.galverix.glance.util;

import java.text.MessageFormat;

public class MessageFormatter
{
    public static String formatPadded(int number, int length, char padChar)
    {
        // For padChar '0' and length 3, 7 becomes "007".
        String format = "%" + padChar + length + "d";
        return String.format(format, number);
    }

    public static String formatMessage(String format, Object... args){
        return MessageFormat.format(format, args);
    }

}
