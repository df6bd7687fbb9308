/*
 * Checks the engine's projections, refusals and height grids, and the geographic text formats.
 * Most tests use an engine from empty bytes without grids. heightsThroughTheGrid builds a small
 * synthetic grid whose node values can be worked out by hand. The known values show system 0 as B,
 * L in degrees, 1 as Lambert and 3 as UTM.
 */
package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class EngineTest {
    /**
     * Without grids, transforms between different height systems fail, as refusals shows.
     */
    final Engine engine = new Engine(new byte[0]);

    @Test
    public void bgs2005ProjectionsGiveKnownValues() {
        // The Lambert origin maps onto the false northing and easting.
        double[] origin = engine.transform(0, 1, 42.6678756833333, 25.5, 0);
        assertEquals(4725824.3591, origin[0], 1e-3);
        assertEquals(500000, origin[1], 1e-3);
        // UTM on the central meridian at 45°: 0.9996 times the meridian arc.
        double[] utm = engine.transform(0, 3, 45, 27, 0);
        assertEquals(4982950.400, utm[0], 1e-3);
        assertEquals(500000, utm[1], 1e-3);
        // A Lambert round trip returns to within 1e-9 degrees, and the five-argument transform
        // leaves the height exactly unchanged.
        double[] lambert = engine.transform(0, 1, 42.7, 23.3, 500);
        double[] back = engine.transform(1, 0, lambert[0], lambert[1], 500);
        assertEquals(42.7, back[0], 1e-9);
        assertEquals(23.3, back[1], 1e-9);
        assertEquals(500, back[2], 0);
    }

    @Test
    public void refusals() {
        // -1 stands for no chosen system.
        assertEquals("Избери система.", assertThrows(IllegalArgumentException.class,
                () -> engine.transform(-1, 0, 42, 25, 0)).getMessage());
        // A height of 20,000 m is refused.
        assertEquals("Провери координатите и височината.", assertThrows(IllegalArgumentException.class,
                () -> engine.transform(0, 1, 42, 25, 20000)).getMessage());
        // Projected numbers given where degrees are expected are refused.
        assertEquals("Въведи B, L в десетични градуси за България.", assertThrows(IllegalArgumentException.class,
                () -> engine.transform(0, 1, 4725824, 500000, 0)).getMessage());
        // A Lambert point far north of Bulgaria.
        assertThrows(IllegalArgumentException.class, () -> engine.transform(1, 0, 5725824, 500000, 0));
        // The seven-argument form with two different height systems needs the grids this engine
        // lacks.
        assertEquals("Височинните мрежи не са заредени.", assertThrows(IllegalStateException.class,
                () -> engine.transform(0, 0, 42, 25, 0, HeightGrid.BALTIC, HeightGrid.GEODETIC)).getMessage());
        // 3 is refused as a height id.
        assertThrows(IllegalArgumentException.class,
                () -> engine.transform(0, 0, 42, 25, 0, 3, HeightGrid.GEODETIC));
    }

    /** Each node holds 0.1 m a row from the north and 0.01 m a column from the west. */
    static byte[] grid() {
        // 134 header bytes are followed by 161 rows of 281 little-endian doubles. With the
        // header's 21.9875, 40.9875 and 0.025 steps, columns fall at 22° + 0.025° × column and
        // rows at 45° − 0.025° × row. The 160 and 280 steps therefore span 41–45° and 22–29°, the
        // range named in the out-of-model message.
        ByteBuffer b = ByteBuffer.allocate(134 + 161 * 281 * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 1030).putInt(116, 2).putInt(128, 3).putDouble(56, 21.9875).putDouble(64, 40.9875)
                .putInt(72, 161).putInt(76, 281).putDouble(80, 0.025).putDouble(88, 0.025);
        // Node i is row i / 281 and column i % 281, so row 120, column 140 holds 12 + 1.4 = 13.4
        // m.
        for (int i = 0; i < 161 * 281; i++) b.putDouble(134 + 8 * i, 0.1 * (i / 281) + 0.01 * (i % 281));
        return b.array();
    }

    @Test
    public void heightsThroughTheGrid() throws IOException {
        // Geodetic to EVRS2007 subtracts the undulation: 100 − 13.4 = 86.6. Halfway to column 141
        // the undulation is the mean of 13.4 and 13.41, so the result is 100 − 13.405 = 86.595.
        Engine heights = new Engine(new byte[0], grid(), null);
        // At 42°, 25.5° the node is row 120, column 140: undulation 13.4 m.
        assertEquals(86.6, heights.transform(0, 0, 42, 25.5, 100, HeightGrid.GEODETIC, HeightGrid.EVRS2007)[2], 1e-9);
        // Halfway between columns 140 and 141.
        assertEquals(86.595, heights.transform(0, 0, 42, 25.5125, 100, HeightGrid.GEODETIC, HeightGrid.EVRS2007)[2], 1e-9);
        // The Baltic plane is 0.228 m at its own origin.
        assertEquals(100.228, heights.transform(0, 0, 42.625, 25.37666666666667, 100,
                HeightGrid.BALTIC, HeightGrid.EVRS2007)[2], 1e-9);
        // Baltic height on geographic to geodetic height on Lambert, and back again, recovers 50 m
        // within 1e-6.
        double[] there = heights.transform(0, 1, 42, 25.5, 50, HeightGrid.BALTIC, HeightGrid.GEODETIC);
        assertEquals(50, heights.transform(1, 0, there[0], there[1], there[2], HeightGrid.GEODETIC, HeightGrid.BALTIC)[2], 1e-6);
        // 40.5° lies south of the last row at 41°.
        assertEquals("Точката е извън националния височинен модел (B: 41–45°, L: 22–29°).",
                assertThrows(IllegalArgumentException.class, () -> heights.transform(0, 0, 40.5, 25, 100,
                        HeightGrid.GEODETIC, HeightGrid.EVRS2007)).getMessage());
        byte[] bad = grid();
        // Changing the first header byte makes the reader refuse the grid.
        bad[0] = 0;
        assertEquals("Неподдържана височинна мрежа.",
                assertThrows(IOException.class, () -> new HeightGrid(bad, null)).getMessage());
        byte[] high = grid();
        // A first node value of 101 m is refused as well.
        ByteBuffer.wrap(high).order(ByteOrder.LITTLE_ENDIAN).putDouble(134, 101);
        assertThrows(IOException.class, () -> new HeightGrid(high, null));
    }

    @Test
    public void geographicFormats() {
        // 42 + 30/60 + 36/3600 = 42.51.
        assertEquals(42.51, CoordinateFormat.parse("42°30′36″", 2, true), 1e-12);
        // The sign applies to the whole value, so -42:30 is -42.5.
        assertEquals(-42.5, CoordinateFormat.parse("-42:30", 1, true), 1e-12);
        // A comma decimal and a degree sign are accepted.
        assertEquals(23.25, CoordinateFormat.parse("23,25°", 0, false), 1e-12);
        // A minute of 60 is refused, and so are format 1 without minutes and a latitude of 95.
        assertThrows(IllegalArgumentException.class, () -> CoordinateFormat.parse("42:60", 1, true));
        assertThrows(IllegalArgumentException.class, () -> CoordinateFormat.parse("42.5", 1, true));
        assertThrows(IllegalArgumentException.class, () -> CoordinateFormat.parse("95", 0, true));
        // The text NaN is refused as a number.
        assertThrows(IllegalArgumentException.class, () -> CoordinateFormat.number("NaN"));
        // Format 0 keeps nine decimals.
        assertEquals("42.510000000", CoordinateFormat.format(42.51, 0));
        // Rounding carries into the degrees, giving 43°00′ rather than 42°60′.
        assertEquals("43°00.0000000′", CoordinateFormat.format(42.9999999999, 1));
        assertEquals("42°30′36.00000″", CoordinateFormat.format(42.51, 2));
        // −1/12° is −5′, and the sign stays even with 0 degrees.
        assertEquals("-0°05′00.00000″", CoordinateFormat.format(-1 / 12.0, 2));
        assertEquals("1.235", ResultDisplay.coordinate(1.2345));
    }
}
