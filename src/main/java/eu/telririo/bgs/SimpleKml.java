/*
 * Writes points as a UTF-8 KML 2.2 document with one Placemark per point. Each point's north, east
 * and height go through engine.transform. The result is range-checked and written as
 * longitude,latitude with altitude 0 clamped to the ground. The original height appears in the
 * name, the description and ExtendedData. Every text value passes through xml, and data writes one
 * ExtendedData field.
 */
package eu.telririo.bgs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/** KML writer that places converted points as geographic placemarks. */
final class SimpleKml {
    /**
     * Writes one placemark per point after converting it from the given system and height system
     * to BGS2005 B, L. Flushes without closing the stream.
     */
    static void write(List<SimpleDxf.Point> points, OutputStream stream, Engine engine,
                             int systemId, int heightId, String heightSystem) throws IOException {
        // An empty list throws before the header is written.
        if (points.isEmpty()) throw new IOException("Няма преобразувани точки.");
        Writer out = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>TELRIRIO България</name>"
                + "<Style id=\"point\"><LabelStyle><scale>1</scale></LabelStyle></Style>\n");
        for (SimpleDxf.Point p : points) {
            // Index 0 of the result is treated as latitude (|value| ≤ 90) and index 1 as longitude
            // (|value| ≤ 180).
            double[] ll = engine.transform(systemId, 0, p.north, p.east, p.height, heightId, HeightGrid.GEODETIC);
            // A bad point aborts mid-document, and earlier placemarks may already have reached the
            // stream.
            if (!Double.isFinite(ll[0]) || !Double.isFinite(ll[1]) || Math.abs(ll[0]) > 90 || Math.abs(ll[1]) > 180)
                throw new IOException("Невалидно географско положение: " + p.name);
            String name = p.name.isEmpty() ? "ТОЧКА" : p.name;
            String displayName = name + " | H=" + ResultDisplay.coordinate(p.height) + " m";
            String description = "Номер: " + name + "\n"
                    + "Кота: " + ResultDisplay.coordinate(p.height) + " m\n"
                    + "Височинна система: " + heightSystem + "\n"
                    + "Код: " + p.code;
            out.write("<Placemark><name>" + xml(displayName) + "</name><description>" + xml(description)
                    + "</description><styleUrl>#point</styleUrl><ExtendedData>");
            data(out, "point_number", name);
            data(out, "height", SimpleDxf.formatNumber(p.height));
            data(out, "height_system", heightSystem);
            data(out, "code", p.code);
            out.write("</ExtendedData>");
            // KML coordinates are longitude first, then latitude; the altitude is fixed at 0
            // because the point is clamped to the ground.
            out.write("<Point><altitudeMode>clampToGround</altitudeMode><coordinates>"
                    + SimpleDxf.formatNumber(ll[1]) + "," + SimpleDxf.formatNumber(ll[0]) + ",0</coordinates></Point></Placemark>\n");
        }
        out.write("</Document></kml>\n"); out.flush();
    }

    static void data(Writer out, String name, String value) throws IOException { out.write("<Data name=\"" + name + "\"><value>" + xml(value) + "</value></Data>"); }
    /**
     * The four markup characters are escaped. Control characters below 0x20 other than tab, LF and
     * CR are dropped because XML 1.0 does not allow them; apostrophes pass through because
     * attribute values here use double quotes.
     */
    static String xml(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i);
            switch (c) { case '&': sb.append("&amp;"); break; case '<': sb.append("&lt;"); break; case '>': sb.append("&gt;"); break; case '"': sb.append("&quot;"); break; default: if (c >= 0x20 || c == '\n' || c == '\t' || c == '\r') sb.append(c); }
        }
        return sb.toString();
    }
}
