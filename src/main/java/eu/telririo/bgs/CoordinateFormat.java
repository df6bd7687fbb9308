/*
 * Converts geographic coordinates between text and signed decimal degrees in three formats,
 * indexed 0 to 2 as in NAMES. parse normalises commas and symbol variants, matches a pattern for
 * the format, checks minutes, seconds and the range, and returns degrees. format does the reverse
 * with exact BigDecimal rounding, so rounded minutes or seconds carry into degrees before the
 * value is split.
 */
package eu.telririo.bgs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Geographic coordinate formats: decimal degrees, degrees with decimal minutes, and degrees-minutes-seconds. */
final class CoordinateFormat {
    static final String[] NAMES = {"DD.ddddddddd°", "DD°MM.mmmmmmm′", "DD°MM′SS.sssss″"};

    static double number(String s) {
        // parseDouble also accepts NaN and Infinity text, so the finiteness check rejects those.
        double v = Double.parseDouble(s.trim().replace(',', '.'));
        if (!Double.isFinite(v)) throw new IllegalArgumentException("Координатата трябва да е крайно число.");
        return v;
    }

    static double parse(String text, int format, boolean latitude) {
        String value = text.trim().replace(',', '.');
        double result;
        if (format == 0) {
            result = number(value.replace("°", ""));
        } else {
            // Typographic degree, prime and quote variants are folded to °, ' and " so one pattern
            // per format matches.
            value = value.replace('º', '°').replace('’', '\'').replace('′', '\'')
                    .replace('″', '"').replace('“', '"');
            // The sign is captured separately and applies to the whole value: -42:30 gives -(42 +
            // 30/60) = -42.5.
            Pattern p = Pattern.compile(format == 1
                    ? "^([+-]?)([0-9]+)(?:°|:|\\s+)([0-9]+(?:\\.[0-9]+)?)(?:'|\\s*)$"
                    : "^([+-]?)([0-9]+)(?:°|:|\\s+)([0-9]+)(?:'|:|\\s+)([0-9]+(?:\\.[0-9]+)?)(?:\"|\\s*)$");
            Matcher m = p.matcher(value);
            if (!m.matches()) throw new IllegalArgumentException(format == 1
                    ? "Използвай 42°42.0000000′ или 42:42.0000000."
                    : "Използвай 42°42′00.00000″ или 42:42:00.00000.");
            double d = number(m.group(2)), min = number(m.group(3)), sec = format == 2 ? number(m.group(4)) : 0;
            if (min >= 60 || sec >= 60) throw new IllegalArgumentException("Минутите и секундите трябва да са от 0 до под 60.");
            result = (m.group(1).equals("-") ? -1 : 1) * (d + min / 60.0 + sec / 3600.0);
        }
        // Latitude is limited to ±90 and longitude to ±180; format 0 gets only this check.
        if (Math.abs(result) > (latitude ? 90 : 180))
            throw new IllegalArgumentException("Географската координата е извън допустимия обхват.");
        return result;
    }

    static String format(double value, int format) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Невалидна координата.");
        if (format == 0) return BigDecimal.valueOf(value).setScale(9, RoundingMode.HALF_UP).toPlainString();
        if (format < 1 || format > 2) throw new IllegalArgumentException("Избери формат.");
        // The sign comes from the raw bits, so -0.0 keeps its minus sign; the magnitude is then
        // formatted unsigned.
        String sign = Double.doubleToRawLongBits(value) < 0 ? "-" : "";
        BigDecimal abs = BigDecimal.valueOf(Math.abs(value));
        int base = format == 1 ? 60 : 3600, places = format == 1 ? 7 : 5;
        // Rounding the total first lets a carry reach the degrees: 42.999999999 in format 2 is
        // 154799.9999964 s, which rounds to 154800.00000 and then prints as 43°00′00.00000″.
        BigDecimal total = abs.multiply(BigDecimal.valueOf(base)).setScale(places, RoundingMode.HALF_UP);
        long degrees = total.divideToIntegralValue(BigDecimal.valueOf(base)).longValue();
        BigDecimal remain = total.subtract(BigDecimal.valueOf(base * degrees));
        if (format == 1) return sign + degrees + "°" + pad(remain.toPlainString()) + "′";
        long minutes = remain.divideToIntegralValue(BigDecimal.valueOf(60)).longValue();
        String seconds = remain.subtract(BigDecimal.valueOf(minutes * 60)).toPlainString();
        return sign + degrees + "°" + String.format(Locale.ROOT, "%02d", minutes) + "′" + pad(seconds) + "″";
    }

    /**
     * Pads a single integer digit to two: 5.5000000 becomes 05.5000000.
     */
    static String pad(String s) { return s.indexOf('.') == 1 ? "0" + s : s; }
}
