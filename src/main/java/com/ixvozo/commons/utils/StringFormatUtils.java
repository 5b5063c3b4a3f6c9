package com.ixvozo.commons.utils;

import android.content.Context;

import com.ixvozo.commons.R;

import java.text.MessageFormat;

public class StringFormatUtils {

    /**
     * Returns a style-formatted string file size.
     * 
     * @param context
     *            a Context object reference
     * @param fileSize
     *            file size in bytes
     * @return formatted string (example: "1.06 MB" | "555 kB" | "3 B"), using the string resource
     *         formatShortFileSize
     */
    public static String formatShortFileSize(Context context, long fileSize) {
        return formatShortFileSizeCustom(context, fileSize, context.getString(R.string.formatShortFileSize));
    }

    /**
     * Returns a string file-size based on the specified format.
     * 
     * @param context
     *            a Context object reference
     * @param fileSize
     *            file size in bytes
     * @param format
     *            a string representing the desired file-size format<br/>
     *            use the following placeholders:
     *            <ol>
     *            <li value="0">number</li>
     *            <li value="1">unit</li>
     *            </ol>
     *            <br />
     *            <br />
     *            (example: "1.06 MB" | "555 kB" | "3 B")
     * @return formatted string
     */
    public static String formatShortFileSizeCustom(Context context, long fileSize, String format) {
        // Calculate number and type
        String fileType;
        float number;
        // Each unit is used up to 900 of it, then the next unit takes over. So 901 bytes shows
        // about 0.88 kB and 1,111,490 bytes shows 1.06 MB. Negative sizes fall into this byte
        // branch.
        if (fileSize <= 900) {
            number = fileSize;
            fileType = context.getString(R.string.B);
        } else if (fileSize <= 900 * 1024) {
            number = fileSize / 1024F;
            fileType = context.getString(R.string.kB);
        } else if (fileSize <= 900 * 1024 * 1024) {
            number = fileSize / (1024F * 1024F);
            fileType = context.getString(R.string.MB);
        } else if (fileSize <= 900 * 1024 * 1024 * 1024L) {
            number = fileSize / (1024F * 1024F * 1024F);
            fileType = context.getString(R.string.GB);
        } else {
            number = fileSize / (1024F * 1024F * 1024F * 1024F);
            fileType = context.getString(R.string.TB);
        }

        // Prepare text
        return new MessageFormat(format).format(new Object[] { number, fileType });
    }

}
