/*
 * Checks text extraction from each supported input, the point-file parser with its refusal codes,
 * and the DXF and KML writers. DOCX input is built in memory as a zip holding only
 * word/document.xml. The expected strings show how each decoder normalises lines and separators.
 * The parser cases include code 2, the one MainActivity answers with a dialog.
 */
package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class DocumentsTest {
    /**
     * Declares the w prefix so the generated document.xml is well-formed namespaced XML.
     */
    static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    /**
     * body is inserted unescaped, so a test can place any markup, even a DOCTYPE, inside w:body.
     */
    static byte[] docx(String body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document " + W + "><w:body>" + body + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void decodesTextWordAndRtf() throws IOException {
        // A leading BOM is dropped, and both CRLF and a lone CR become \n.
        assertEquals("1,2,3\nа\n", DocumentInput.decode("\ufeff1,2,3\r\nа\r".getBytes(StandardCharsets.UTF_8), "a.txt", 0));
        // A UTF-16LE BOM is recognised, the text is decoded with it, and the BOM is dropped.
        assertEquals("N,X", DocumentInput.decode("\ufeffN,X".getBytes(StandardCharsets.UTF_16LE), "a.txt", 0));
        // Cyrillic written in windows-1251 comes back intact for a .kpt name.
        assertEquals("Т1 код", DocumentInput.decode("Т1 код".getBytes(Charset.forName("windows-1251")), "a.kpt", 1));
        // Under mode 2, table cells in a row are joined with a tab, and each row and paragraph
        // ends with \n.
        assertEquals("1\t4500000\n7\n",
                DocumentInput.decode(docx("<w:tbl><w:tr><w:tc><w:p><w:r><w:t>1</w:t></w:r></w:p></w:tc>"
                        + "<w:tc><w:p><w:r><w:t>4500000</w:t></w:r></w:p></w:tc></w:tr></w:tbl><w:p><w:r><w:t>7</w:t></w:r></w:p>"), "a.docx", 2));
        // Any DTD in the DOCX is refused with its own message.
        assertEquals("DOCX с DTD не се поддържа.", assertThrows(IOException.class,
                () -> DocumentInput.decode(docx("<!DOCTYPE x>"), "a.docx", 0)).getMessage());
        assertEquals("а,б\nв\u0431\t", DocumentInput.decode(("{\\rtf1\\ansi\\ansicpg1251{\\fonttbl{\\f0 Arial;}}"
                + "\\'e0,\\'e1\\par \\'e2\\u1073?\\cell}").getBytes(StandardCharsets.ISO_8859_1), "a.rtf", 0));
        // Unbalanced braces are refused as an incomplete document.
        assertEquals("Незавършен RTF документ.", assertThrows(IOException.class,
                () -> DocumentInput.decode("{\\rtf1 {x}".getBytes(StandardCharsets.US_ASCII), "a.rtf", 0)).getMessage());
        // For a .doc name the decoder refuses these leading bytes with a message starting Този
        // DOC.
        byte[] doc = {(byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a, (byte) 0xe1};
        assertTrue(assertThrows(IOException.class, () -> DocumentInput.decode(doc, "a.doc", 0)).getMessage().startsWith("Този DOC"));
        // A zero byte inside .txt data is refused.
        assertThrows(IOException.class, () -> DocumentInput.decode(new byte[]{'1', 0, '2'}, "a.txt", 0));
        // The extension check ignores case, and a bare txt without a dot fails.
        assertTrue(FileNames.supported("A.DOCX") && !FileNames.supported("a.pdf") && !FileNames.supported("txt"));
    }

    /**
     * Returns the ParseException code for input that parsePoints must refuse.
     */
    static int code(String text, int mode, int fourth) {
        return assertThrows(PointFileParser.ParseException.class, () -> PointFileParser.parsePoints(text, mode, fourth, null)).code;
    }

    @Test
    public void parsesPointFiles() throws IOException {
        // The comment line and the header are dropped. The header names the fourth column a code,
        // so H 0.000 is inserted, and an empty code keeps its trailing comma.
        String prepared = PointFileParser.parsePoints("# бележка\nN,X,Y,код\n1,4700000.5,8500000,A1\n2,4700001,8500001,\n", 0, -1, null);
        assertEquals("1,4700000.5,8500000,0.000,A1\n2,4700001,8500001,0.000,\n", prepared);
        List<String[]> rows = InputRows.parse(prepared, 0);
        assertEquals(2, rows.size());
        assertEquals("A1", rows.get(0)[4]);
        // Mode 1 trims the surrounding spaces; fourth column 0 keeps 4.5 as H and leaves the code
        // empty.
        assertEquals("1 2 3 4.5 \n", PointFileParser.parsePoints("  1 2 3 4.5  ", 1, 0, null));
        // Fourth column 1 moves K to the code field and inserts H 0.000.
        assertEquals("5\t6\t7\t0.000\tK\n", PointFileParser.parsePoints("5\t6\t7\tK", 2, 1, null));
        // Wrong separator, an undeclared fourth column, too few columns, a bad height, six columns.
        assertEquals(1, code("1 2 3", 0, -1));
        assertEquals(2, code("1,2,3,4", 0, -1));
        assertEquals(0, code("1,2", 0, -1));
        assertEquals(0, code("1,2,3,x,K", 0, -1));
        assertEquals(0, code("1,2,3,4,K,6", 0, -1));
        // A file of only comments gives code 0, and so does one of 20,001 rows.
        assertEquals(0, code("# только бележка\n", 0, -1));
        assertEquals(0, code("1,2,3\n".repeat(20_001), 0, -1));

        // InputRows skips the N,X,Y,H header line.
        assertEquals(1, InputRows.parse("N,X,Y,H\n1,2,3,4\n", 0).size());
        assertEquals("Ред 1: очакват се N, X, Y, H, код.", assertThrows(IOException.class, () -> InputRows.parse("1,2,3", 0)).getMessage());
        assertEquals("Ред 1: повече от пет полета.", assertThrows(IOException.class, () -> InputRows.parse("1,2,3,4,5,6", 0)).getMessage());
        // Mode 3 is past the three separators and is refused.
        assertThrows(IOException.class, () -> InputRows.parse("1,2,3,4", 3));
        assertThrows(IOException.class, () -> InputRows.parse("1,2,3,4\n".repeat(20_001), 0));
    }

    @Test
    public void writesDxfAndKml() throws IOException {
        // The second point has an empty name and a code that needs XML escaping.
        List<SimpleDxf.Point> points = new ArrayList<>();
        points.add(new SimpleDxf.Point("Т1", 4731737.9245, 319772.0711, 500, "A"));
        points.add(new SimpleDxf.Point("", 4731837.9245, 319872.0711, 501.25, "<b>"));
        ByteArrayOutputStream dxf = new ByteArrayOutputStream();
        SimpleDxf.write(points, dxf);
        // The DXF bytes are read back as windows-1251.
        String text = new String(dxf.toByteArray(), Charset.forName("windows-1251"));
        assertTrue(text.contains("$ACADVER\r\n1\r\nAC1009\r\n"));
        // Group 10 holds Y and group 20 holds X, so the first coordinate becomes the drawing's
        // vertical axis; group 30 is the height.
        assertTrue(text.contains("POINT\r\n8\r\nTELRIRIO_POINTS\r\n10\r\n319772.0711\r\n20\r\n4731737.9245\r\n30\r\n500\r\n"));
        // The unnamed point is labelled ТОЧКА, and the file ends with the EOF record.
        assertTrue(text.contains("\r\n1\r\nТ1\r\n") && text.contains("\r\n1\r\nТОЧКА\r\n") && text.endsWith("0\r\nEOF\r\n"));
        assertThrows(IllegalArgumentException.class,
                () -> SimpleDxf.write(List.of(new SimpleDxf.Point("1", Double.NaN, 0, 0, "")), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> SimpleDxf.write(new ArrayList<>(), new ByteArrayOutputStream()));

        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        // System 1 with an engine built from empty bytes and no height grid.
        SimpleKml.write(points, kml, new Engine(new byte[0]), 1, HeightGrid.GEODETIC, "Геодезична");
        String xml = kml.toString(StandardCharsets.UTF_8);
        // Longitude first; the Lambert point is 42.7°, 23.3°.
        assertTrue(xml.contains("<coordinates>23.2999999995") && xml.contains(",42.6999999999"));
        // The name shows H with three decimals, and the code is escaped as XML text.
        assertTrue(xml.contains("<name>Т1 | H=500.000 m</name>") && xml.contains("<value>&lt;b&gt;</value>"));
    }
}
