/*
 * Helpers for building output file names: a yyyyMMdd day stamp, replacing characters that file
 * systems reject, stripping an extension, filtering by accepted extension, and numbering duplicate
 * names against a set of names already used.
 */
package eu.telririo.bgs;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

final class FileNames {
    static String day(Date d) {
        // A new formatter is created per call, so no SimpleDateFormat instance is shared between
        // callers.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    static String safe(String name) {
        // Path separators, the characters * ? " < > | and control characters become underscores; a
        // name left empty after trimming falls back to COORD_TRANSFORM.
        String out = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return out.isEmpty() ? "COORD_TRANSFORM" : out;
    }

    static String stem(String name) {
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        // Requiring i > 0 keeps a leading-dot name such as ".txt" whole.
        return i > 0 ? name.substring(0, i) : name;
    }

    static boolean supported(String name) {
        if (name == null) return false;
        int i = name.lastIndexOf('.');
        if (i < 0) return false;
        String ext = name.substring(i + 1).toLowerCase(Locale.ROOT);
        return Arrays.asList("txt", "kpt", "doc", "docx", "csv", "rtf").contains(ext);
    }

    /**
     * "a.txt" taken gives "a_2.txt", then "a_3.txt". The result is not added to used, so the
     * caller must add it.
     */
    static String unique(String name, Set<String> used) {
        if (!used.contains(name)) return name;
        int i = name.lastIndexOf('.');
        String base = i > 0 ? name.substring(0, i) : name;
        String ext = i > 0 ? name.substring(i) : "";
        for (int n = 2; ; n++) {
            String next = base + "_" + n + ext;
            if (!used.contains(next)) return next;
        }
    }
}
