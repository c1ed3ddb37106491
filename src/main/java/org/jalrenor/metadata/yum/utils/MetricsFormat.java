package org.jalrenor.metadata.yum.utils;

import java.util.Locale;

public final class MetricsFormat {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private MetricsFormat() {
    }

    /**
     * A byte count for people to read, for example 512 gives "512 bytes" and 1536 gives "1.50 KB".
     */
    public static String getStorageString(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }
}
