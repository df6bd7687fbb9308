/*
 * Writes points as an AC1009 DXF text file in windows-1251, putting each group code and each value
 * on its own CRLF-terminated line. write validates every coordinate, then derives drawing extents
 * and a text height from the spread of the points. It emits HEADER, TABLES (one line type, three
 * layers and one text style), an empty BLOCKS section and ENTITIES. Each point becomes a POINT, a
 * circle and two crossing lines on TELRIRIO_POINTS, plus two TEXT labels on TELRIRIO_LABELS: the
 * name above and the height below. All output goes through the shared Tags writer, and the stream
 * is flushed but not closed.
 */
package eu.telririo.bgs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.List;

/** Minimal DXF (AC1009) writer for converted points: marker, height and name label per point. */
final class SimpleDxf {
    /**
     * east is written as CAD X, north as Y and height as Z.
     */
    static final class Point {
        final String name, code; final double north, east, height;
        Point(String name, double north, double east, double height, String code) { this.name = name; this.north = north; this.east = east; this.height = height; this.code = code; }
    }

    /**
     * This overload writes metric coordinates.
     */
    static void write(List<Point> points, OutputStream stream) throws IOException { write(points, stream, false); }

    static void write(List<Point> points, OutputStream stream, boolean geographicDegrees) throws IOException {
        // An empty list throws before anything is written.
        if (points.isEmpty()) throw new IOException("Няма преобразувани точки.");
        double minN = Double.POSITIVE_INFINITY, maxN = Double.NEGATIVE_INFINITY, minE = Double.POSITIVE_INFINITY, maxE = Double.NEGATIVE_INFINITY, minH = Double.POSITIVE_INFINITY, maxH = Double.NEGATIVE_INFINITY;
        // The formatNumber results are discarded; the calls exist so that a NaN or infinite
        // coordinate throws IllegalArgumentException before any output.
        for (Point p : points) { formatNumber(p.north); formatNumber(p.east); formatNumber(p.height); minN = Math.min(minN, p.north); maxN = Math.max(maxN, p.north); minE = Math.min(minE, p.east); maxE = Math.max(maxE, p.east); minH = Math.min(minH, p.height); maxH = Math.max(maxH, p.height); }
        double text = textHeight(points, geographicDegrees);
        Tags tags = new Tags(stream);
        tags.tag(999, "TELRIRIO - CAD X=E/L, Y=N/B, Z=H; " + (geographicDegrees ? "XY in decimal degrees, Z in metres" : "XYZ in metres"));
        tags.section("HEADER");
        tags.tag(9, "$ACADVER"); tags.tag(1, "AC1009");
        tags.tag(9, "$DWGCODEPAGE"); tags.tag(3, "ANSI_1251");
        tags.tag(9, "$INSBASE"); tags.xyz(10, 0, 0, 0);
        // The extents are padded by 1.5 text heights above and below, and by 24 text heights to
        // the right for the labels; with text 1 and a minimum north of 100, EXTMIN Y becomes 98.5.
        tags.tag(9, "$EXTMIN"); tags.xyz(10, minE, minN - 1.5 * text, minH);
        tags.tag(9, "$EXTMAX"); tags.xyz(10, maxE + 24 * text, maxN + 1.5 * text, maxH);
        tags.tag(9, "$LUNITS"); tags.tag(70, 2);
        // Degree output keeps 8 decimals; metre output keeps 3.
        tags.tag(9, "$LUPREC"); tags.tag(70, geographicDegrees ? 8 : 3);
        tags.tag(9, "$PDMODE"); tags.tag(70, 0);
        tags.tag(9, "$PDSIZE"); tags.tag(40, formatNumber(-1.0));
        tags.tag(9, "$TEXTSIZE"); tags.tag(40, formatNumber(text));
        tags.end();
        tags.section("TABLES");
        // The count in group 70 of each TABLE must match the entries that follow: 1 line type, 3
        // layers and 1 style. Update it if entries are added.
        tags.tag(0, "TABLE"); tags.tag(2, "LTYPE"); tags.tag(70, 1);
        tags.tag(0, "LTYPE"); tags.tag(2, "CONTINUOUS"); tags.tag(70, 0); tags.tag(3, "Solid line"); tags.tag(72, 65); tags.tag(73, 0); tags.tag(40, 0);
        tags.tag(0, "ENDTAB");
        tags.tag(0, "TABLE"); tags.tag(2, "LAYER"); tags.tag(70, 3);
        layer(tags, "0", 7); layer(tags, "TELRIRIO_POINTS", 7); layer(tags, "TELRIRIO_LABELS", 3); tags.tag(0, "ENDTAB");
        tags.tag(0, "TABLE"); tags.tag(2, "STYLE"); tags.tag(70, 1);
        tags.tag(0, "STYLE"); tags.tag(2, "STANDARD"); tags.tag(70, 0); tags.tag(40, 0); tags.tag(41, 1); tags.tag(50, 0); tags.tag(71, 0); tags.tag(42, formatNumber(text)); tags.tag(3, "arial.ttf"); tags.tag(4, "");
        tags.tag(0, "ENDTAB"); tags.end();
        tags.section("BLOCKS"); tags.end();
        tags.section("ENTITIES");
        for (Point p : points) {
            tags.tag(0, "POINT"); tags.tag(8, "TELRIRIO_POINTS"); tags.xyz(10, p.east, p.north, p.height);
            // The marker radius is 0.45 text heights, and each cross arm reaches 2.5 radii from
            // the centre; with text 1, the radius is 0.45 and each arm is 1.125.
            double marker = 0.45 * text;
            tags.tag(0, "CIRCLE"); tags.tag(8, "TELRIRIO_POINTS"); tags.xyz(10, p.east, p.north, p.height); tags.tag(40, formatNumber(marker));
            tags.tag(0, "LINE"); tags.tag(8, "TELRIRIO_POINTS"); tags.xyz(10, p.east - marker * 2.5, p.north, p.height); tags.xyz(11, p.east + marker * 2.5, p.north, p.height);
            tags.tag(0, "LINE"); tags.tag(8, "TELRIRIO_POINTS"); tags.xyz(10, p.east, p.north - marker * 2.5, p.height); tags.xyz(11, p.east, p.north + marker * 2.5, p.height);
            // Labels start 0.4 text heights past the right end of the cross; with text 1, that is
            // east + 1.525.
            double x = p.east + marker * 2.5 + text * 0.4;
            String name = text(p.name.isEmpty() ? "ТОЧКА" : p.name);
            String height = ResultDisplay.coordinate(p.height);
            // The name baseline sits 0.25 text heights above the point and the height label 1.25
            // below, so the two lines do not overlap.
            label(tags, name, x, p.north + text * 0.25, p.height, text);
            label(tags, height, x, p.north - text * 1.25, p.height, text);
        }
        // EOF follows the ENTITIES ENDSEC; the caller keeps ownership of the stream.
        tags.end(); tags.tag(0, "EOF"); tags.out.flush();
    }
    static void label(Tags tags, String value, double x, double y, double z, double height) throws IOException { tags.tag(0, "TEXT"); tags.tag(8, "TELRIRIO_LABELS"); tags.xyz(10, x, y, z); tags.tag(40, formatNumber(height)); tags.tag(1, text(value)); tags.tag(50, 0); tags.tag(7, "STANDARD"); }

    static void layer(Tags tags, String name, int colour) throws IOException { tags.tag(0, "LAYER"); tags.tag(2, name); tags.tag(70, 0); tags.tag(62, colour); tags.tag(6, "CONTINUOUS"); }
    /**
     * BigDecimal.valueOf goes through Double.toString, and stripping zeros with plain output
     * avoids both trailing zeros and exponents: 1.50 gives "1.5", 100.0 gives "100" and 1e-7 gives
     * "0.0000001".
     */
    static String formatNumber(double value) { if (!Double.isFinite(value)) throw new IllegalArgumentException("Невалидна координата."); return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(); }
    /**
     * DXF values occupy a single line, so CR, LF and tab are replaced with spaces.
     */
    static String text(String value) { return value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' '); }

    /**
     * The text height is the larger of the north and east spans divided by 150, then clamped.
     * Metres are clamped to 0.25..5 and degrees to 0.0000025..0.01. For example, a 300 m span
     * gives 2.0, a 10 m span gives 0.0667 and rises to 0.25, and a single point (span 0) gets the
     * minimum.
     */
    static double textHeight(List<Point> points, boolean geographicDegrees) {
        double minN = Double.POSITIVE_INFINITY, maxN = Double.NEGATIVE_INFINITY, minE = Double.POSITIVE_INFINITY, maxE = Double.NEGATIVE_INFINITY;
        for (Point p : points) { minN = Math.min(minN, p.north); maxN = Math.max(maxN, p.north); minE = Math.min(minE, p.east); maxE = Math.max(maxE, p.east); }
        double span = Math.max(maxN - minN, maxE - minE);
        return geographicDegrees ? Math.max(0.000_002_5, Math.min(0.01, span / 150.0)) : Math.max(0.25, Math.min(5.0, span / 150.0));
    }

    static final class Tags {
        final Writer out;
        /**
         * The charset matches the ANSI_1251 code page declared in the header; OutputStreamWriter
         * replaces characters that charset cannot encode.
         */
        Tags(OutputStream stream) { out = new BufferedWriter(new OutputStreamWriter(stream, Charset.forName("windows-1251"))); }
        void section(String name) throws IOException { tag(0, "SECTION"); tag(2, name); }
        void end() throws IOException { tag(0, "ENDSEC"); }
        /**
         * Y and Z take the group code plus 10 and plus 20, so group 10 writes 10/20/30 and group
         * 11 writes 11/21/31.
         */
        void xyz(int group, double x, double y, double z) throws IOException { tag(group, formatNumber(x)); tag(group + 10, formatNumber(y)); tag(group + 20, formatNumber(z)); }
        /**
         * String.valueOf lets integers and strings share one path.
         */
        void tag(int group, Object value) throws IOException { out.write(Integer.toString(group)); out.write("\r\n"); out.write(String.valueOf(value)); out.write("\r\n"); }
    }
}
