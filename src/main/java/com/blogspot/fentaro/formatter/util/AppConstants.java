/*
 * Shared formatting constants: a display date format, a compact file-name timestamp format, a
 * newest-first file comparator and the platform line separator.
 */
package com.blogspot.fentaro.formatter.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

public final class AppConstants {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMMM dd HH:mm");
    /**
     * The fixed US locale keeps the digits independent of the device locale, unlike dateFormat
     * above, which follows the default locale.
     */
    public static final SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    // Sorts files by last modification time, newest first.
    public static final Comparator<File> lastModifiedComparator = new Comparator() {
        @Override
        public final int compare(Object first, Object second) {
            File file = (File) first;
            File file2 = (File) second;
            // Null files compare as equal; otherwise the file with the later lastModified sorts
            // first, through compareLongs.
            return (file == null || file2 == null) ? 0 : FormatterUtils.compareLongs(file.lastModified(), file2.lastModified());
        }
    };
    public static final String lineSeparator = System.getProperty("line.separator");
}
