package com.android.touchit.utils;

import android.support.annotation.NonNull;

public class VersionHelper {
    /**
     * Compares dot-separated versions part by part as integers, so "1.10" is greater than "1.9".
     * An empty or non-numeric part makes Integer.valueOf throw NumberFormatException.
     */
    public static int compare(@NonNull String version1, @NonNull String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        int subversionIndex1 = 0;
        int subversionIndex2 = 0;
        int subversion2;
        int result = 0;

        do {
            // Get next part of the first version
            int subversion1 = version1.indexOf('.', subversionIndex1);

            String part1;
            if (subversion1 < 0) {
                part1 = version1.substring(subversionIndex1);
            } else {
                part1 = version1.substring(subversionIndex1, subversion1);
            }

            // Get next part of the second version
            subversion2 = version2.indexOf('.', subversionIndex2);

            String part2;
            if (subversion2 < 0) {
                part2 = version2.substring(subversionIndex2);
            } else {
                part2 = version2.substring(subversionIndex2, subversion2);
            }

            Integer part1Value = Integer.valueOf(part1);
            Integer part2Value = Integer.valueOf(part2);

            // Comparing the values
            result = part1Value.compareTo(part2Value);

            // At a last part indexOf gave -1, so the index becomes 0, which the loop condition
            // reads as no parts left.
            subversionIndex1 = subversion1 + 1;
            subversionIndex2 = subversion2 + 1;
        }
        // Continue while the parts are equal and neither version is at its last part
        while (result == 0 && subversionIndex1 > 0 && subversionIndex2 > 0);

        // Trailing zero parts are ignored: "1.0.0" equals "1", while "1.0.1" is greater than "1".
        if (result == 0) {
            if (subversionIndex1 > subversionIndex2) { // Version1 has remaining parts
                if (containsNonZeroValue(version1, subversionIndex1)) {
                    result = 1;
                }
            } else if (subversionIndex1 < subversionIndex2) { // Version2 has remaining parts
                if (containsNonZeroValue(version2, subversionIndex2)) {
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * True if any character from startIndex on is neither '0' nor a dot.
     */
    private static boolean containsNonZeroValue(String subversion, int startIndex) {
        for (int i = startIndex; i < subversion.length(); i++) {
            char c = subversion.charAt(i);
            if (c != '0' && c != '.') {
                return true;
            }
        }

        return false;
    }
}
