/*
 * Turns pasted point text into rows of five trimmed strings (number, two coordinates, height,
 * optional code), splitting on comma, space or tab for separator 0, 1 or 2. Any invalid line
 * aborts the whole parse with an IOException naming its 1-based line.
 */
package eu.telririo.bgs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

final class InputRows {
    static ArrayList<String[]> parse(String raw, int separator) throws IOException {
        if (separator < 0 || separator > 2) throw new IOException("Избери разделител.");
        String regex = (separator == 0) ? "," : (separator == 1) ? " " : "\t";
        ArrayList<String[]> result = new ArrayList<String[]>();
        // Removing the byte-order mark keeps it out of the first field, and splitting on an
        // optional carriage return accepts both line-ending styles.
        String[] lines = raw.replace("\uFEFF", "").split("\\r?\\n");
        boolean first = true;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            // Trimming in space mode stops leading or trailing spaces from creating empty fields,
            // but repeated inner spaces still produce empty fields that fail the checks below.
            if (separator == 1) line = line.trim();
            String[] parts = line.split(regex, -1);
            if (parts.length < 4) throw new IOException("Ред " + (i + 1) + ": очакват се N, X, Y, H, код.");
            String header = (parts[1] + parts[2] + parts[3]).toLowerCase(Locale.ROOT);
            // The first data line is skipped when it looks like a column header.
            if (first && (header.contains("север") || header.contains("north") || header.contains("x") || header.contains("изток") || header.contains("east"))) {
                first = false;
                continue;
            }
            first = false;
            for (int j = 0; j < 4; j++) {
                if (parts[j].trim().isEmpty()) throw new IOException("Ред " + (i + 1) + ": празно задължително поле.");
            }
            // Trailing separators are accepted because only a non-empty field after the fifth is
            // rejected.
            for (int j = 5; j < parts.length; j++) {
                if (!parts[j].trim().isEmpty()) throw new IOException("Ред " + (i + 1) + ": повече от пет полета.");
            }
            result.add(new String[]{parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim(), parts.length > 4 ? parts[4].trim() : ""});
            if (result.size() > 20000) throw new IOException("Максимумът е 20 000 точки във файл.");
        }
        if (result.isEmpty()) throw new IOException("Не са намерени точки във формат N, X, Y, H, код.");
        return result;
    }
}
