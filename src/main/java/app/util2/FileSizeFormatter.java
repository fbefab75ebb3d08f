/*
 * Formats a byte count with one decimal in the default locale, so the decimal separator may be a
 * comma.
 */
package app.util2;

import java.util.Locale;

/**
 * A file size for people: "512 B", "1.5 KB", "3.2 MB", "1.1 GB" (units of 1024).
 */
public final class FileSizeFormatter {

    private FileSizeFormatter() {
    }

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starting at -1 makes the first division land on KB: 1536 gives 1.5 and unit 0, so "1.5
        // KB". TB is the largest unit.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }
}
