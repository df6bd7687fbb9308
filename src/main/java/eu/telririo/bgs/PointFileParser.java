/*
 * Validates a point file and rewrites it as uniform five-field rows using the chosen delimiter.
 * parsePoints skips blank and # lines, splits each remaining line, treats a leading north/east row
 * as a header, checks the required fields and the height, and appends a normalized row. Every
 * problem is thrown as a ParseException whose code tells the caller what went wrong: 1 means the
 * delimiter choice looks wrong, 2 means the meaning of the fourth column is unknown, and 0 covers
 * every other error. The messages are built with lineDescription so they quote the offending line.
 */
package eu.telririo.bgs;

import java.io.IOException;

/**
 * Нормализира входните редове с точки N, X, Y, H, код.
 */
final class PointFileParser {
    /**
     * The code field matches the values thrown in parsePoints, so callers can branch on it rather
     * than parse the message.
     */
    static final class ParseException extends IOException {
        final int code;

        ParseException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Always uses code 0. The message has three parts: the problem, the quoted line, and the
     * suggested fix.
     */
    static ParseException parseError(int lineIndex, String line, String problem, String fix) {
        return new ParseException(0, problem
                + "\n" + lineDescription(lineIndex, line)
                + "\nКакво да направите: " + fix);
    }

    static String lineDescription(int lineIndex, String line) {
        // Lines longer than 240 characters are cut and marked with an ellipsis. Tabs are replaced
        // with a visible marker so the delimiter shows in the message.
        String shown = line.length() > 240 ? line.substring(0, 240) + "…" : line;
        return "Ред " + (lineIndex + 1) + ":\n„" + shown.replace("\t", " ⇥ ") + "“";
    }

    /**
     * Headers are compared after trimming and lowercasing, so " North " and "X" both count.
     */
    static boolean isNorthEast(String firstHeader, String secondHeader) {
        String first = firstHeader.trim().toLowerCase(java.util.Locale.ROOT);
        String second = secondHeader.trim().toLowerCase(java.util.Locale.ROOT);
        boolean firstIsNorth = first.equals("x") || first.equals("север") || first.equals("north");
        boolean secondIsEast = second.equals("y") || second.equals("изток") || second.equals("east");
        return firstIsNorth && secondIsEast;
    }

    /**
     * Mode 0 is comma, 1 is space, anything else is tab. fourthColumn 1 means a lone fourth column
     * is a code, 0 means height, and a negative value means not yet known. The result repeats the
     * chosen delimiter with exactly five fields per row.
     */
    static String parsePoints(String text, int mode, int fourthColumn,
                              String customDelimiter) throws IOException {
        // 0 – запетая, 1 – интервал, иначе – табулация.
        String splitPattern = mode == 0 ? "," : mode == 1 ? " " : "\t";
        // Byte order marks are removed anywhere in the text. Both LF and CRLF line ends split
        // correctly. The -1 limit keeps trailing empty lines, which the blank-line check then
        // skips.
        String[] lines = text.replace("\uFEFF", "").split("\\r?\\n", -1);
        StringBuilder prepared = new StringBuilder();
        int normalizedRowCount = 0;
        boolean firstUsefulLine = true;

        for (int i = 0; i < lines.length; i++) {
            String rawLine = lines[i];
            // Only space mode trims before splitting, so spaces at the ends of a line do not
            // become empty edge fields.
            String line = mode == 1 ? rawLine.trim() : rawLine;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }

            String[] c = line.split(splitPattern, -1);
            if (c.length < 3) {
                // Проверява дали редът би се разделил правилно с друг разделител.
                int expected;
                if (mode == 0) {
                    // To guess the intended delimiter, comma mode tries tab if the line contains
                    // one and space otherwise, and other modes try comma. For example, "1\t2\t3"
                    // in comma mode splits into one field but into three by tab, so code 1 is
                    // thrown.
                    expected = line.indexOf('\t') >= 0 ? 2 : 1;
                } else {
                    expected = 0;
                }
                String expectedSep = expected == 0 ? "," : expected == 1 ? " " : "\t";
                if (line.split(expectedSep, -1).length >= 3) {
                    throw new ParseException(1,
                            "Моля изберете разделител на входните данни.\n"
                                    + lineDescription(i, rawLine)
                                    + "\nИзберете запетая, един интервал или табулация според файла.");
                }
                throw parseError(i, rawLine, "Липсват колони за номер, север или изток.",
                        "Всеки ред трябва да съдържа поне N, X, Y.");
            }
            // Only the first non-skipped line can be a header, and a header row is never emitted.
            // A header only changes fourthColumn when it has exactly four columns.
            if (firstUsefulLine && isNorthEast(c[1], c[2])) {
                firstUsefulLine = false;
                if (c.length == 4) {
                    String fourth = c[3].trim().toLowerCase(java.util.Locale.ROOT);
                    if (fourth.equals("код") || fourth.equals("code") || fourth.equals("kod")) {
                        fourthColumn = 1;
                    } else if (fourth.equals("h") || fourth.equals("z")
                            || fourth.contains("кота") || fourth.contains("height")) {
                        fourthColumn = 0;
                    }
                }
                continue;
            }
            firstUsefulLine = false;

            // A four-column row whose fourth field is empty passes even when fourthColumn is still
            // unknown.
            if (c.length == 4 && !c[3].trim().isEmpty() && fourthColumn < 0) {
                throw new ParseException(2,
                        "Файлът съдържа редове с четири колони.\n"
                                + lineDescription(i, rawLine)
                                + "\nПосочете дали четвъртата колона е кота или код. Числов код не може надеждно да бъде различен от кота.");
            }

            for (int k = 0; k < 3; k++) {
                if (c[k].trim().isEmpty()) {
                    throw parseError(i, rawLine,
                            "Празно поле: " + new String[]{"номер", "север (X)", "изток (Y)"}[k] + '.',
                            "Попълнете липсващата стойност във файла.");
                }
            }
            // Fields past the fifth are accepted only when empty, so "1,2,3,4,5,," is valid.
            for (int k = 5; k < c.length; k++) {
                if (!c[k].trim().isEmpty()) {
                    throw parseError(i, rawLine, "Има повече от пет непразни колони.",
                            "Използвайте N, X, Y, H, код и правилния разделител. Десетичният знак трябва да е точка.");
                }
            }

            String h = c.length > 3 ? c[3].trim() : "";
            String code = c.length > 4 ? c[4].trim() : "";
            // With fourthColumn 1, a four-column row "1,2,3,A" becomes height 0.000 and code A.
            if (c.length == 4 && fourthColumn == 1) {
                code = h;
                h = "";
            }
            if (h.isEmpty()) {
                h = "0.000";
            }
            try {
                // The parsed value is only checked and is not kept, so the original text h is what
                // gets written. The NaN and infinity test is needed because parseDouble accepts
                // "NaN" and "Infinity".
                double hv = Double.parseDouble(h);
                if (Double.isNaN(hv) || Double.isInfinite(hv)) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException malformed) {
                throw parseError(i, rawLine, "Невалидна кота: „" + h + "“.",
                        "Въведете число с десетична точка, например 125.350.");
            }

            // Every field is written even when empty. A row with no code therefore ends with a
            // trailing delimiter, for example "1,2,3,0.000,".
            prepared.append(c[0].trim()).append(splitPattern).append(c[1].trim())
                    .append(splitPattern).append(c[2].trim())
                    .append(splitPattern).append(h)
                    .append(splitPattern).append(code).append('\n');
            normalizedRowCount++;
            // The check runs after counting, so exactly 20,000 rows are allowed and the 20,001st
            // throws.
            if (normalizedRowCount > 20_000) {
                throw parseError(i, rawLine, "Надвишен е максимумът от 20 000 точки.",
                        "Разделете файла на по-малки файлове.");
            }
        }
        // This is reached when the file holds only blank lines, comments or a header.
        if (normalizedRowCount == 0) {
            throw new ParseException(0, "Файлът не съдържа точки. Добавете редове N, X, Y, H, код; H и код могат да липсват.");
        }
        return prepared.toString();
    }
}
