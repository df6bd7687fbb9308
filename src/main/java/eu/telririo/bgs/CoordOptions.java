/*
 * Maps rows of the system menu to numeric system IDs and back. Each row may have one geographic ID
 * from geo and has a list of projected IDs. group, type and zone recover the row, the type index
 * and the zone index for an ID.
 */
package eu.telririo.bgs;

/** Mapping between Cyrillic display rows and coordinate system IDs. */
final class CoordOptions {
    static final String[] SYSTEMS = {"1950", "1970", "БГС 2005", "Софийска"};
    static final String[] HEIGHTS = {"Балтийска", "Геодезична", "EVRS 2007"};
    static final int[] HEIGHT_IDS = {HeightGrid.BALTIC, HeightGrid.GEODETIC, HeightGrid.EVRS2007};
    /**
     * SYSTEMS, PROJECTED and ZONES are parallel by row, and each PROJECTED row lines up with its
     * ZONES labels.
     */
    static final int[][] PROJECTED = {{8, 9, 10, 11}, {4, 5, 6, 7}, {1, 2, 3}, {21}};
    static final String[][] ZONES = {{"3° / 24°", "3° / 27°", "6° / 21°", "6° / 27°"},
            {"К3", "К5", "К7", "К9"}, {"Кадастрална", "UTM 34N", "UTM 35N"}, {"София"}};

    /**
     * Only rows 0 and 2 have a geographic ID (12 and 0); other rows give -1.
     */
    static int geo(int row) { return row == 0 ? 12 : row == 2 ? 0 : -1; }
    static int group(int id) {
        if (id == 0) return 2;
        if (id == 12) return 0;
        for (int g = 0; g < PROJECTED.length; g++)
            for (int s : PROJECTED[g]) if (id == s) return g;
        throw new IllegalArgumentException("Системата не е в работните менюта.");
    }
    static boolean isGeo(int row, int type) { return geo(row) >= 0 && type == 0; }
    /**
     * The result indexes types(row): 9 is in row 0, whose geographic ID is 12, so it gives 1; 4 is
     * in row 1, which has none, so it gives 0.
     */
    static int type(int sys) { int g = group(sys); return geo(g) >= 0 && sys != geo(g) ? 1 : 0; }
    static String[] types(int row) {
        return geo(row) < 0 ? new String[]{"Кадастрални"} : new String[]{"Географски", "Кадастрални"};
    }
    static int zone(int id) {
        int g = group(id);
        for (int z = 0; z < PROJECTED[g].length; z++) if (PROJECTED[g][z] == id) return z;
        // Geographic IDs such as 12 are not in PROJECTED and fall back to zone 0.
        return 0;
    }
    static int heightIndex(int id) {
        for (int i = 0; i < HEIGHT_IDS.length; i++) if (HEIGHT_IDS[i] == id) return i;
        return 0;
    }
}
