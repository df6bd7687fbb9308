package eu.telririo.bgs;

/** Форматира координатните колони на изходните редове. */
final class CoordRows {
    static String formatCoordinate(double value) {
        return ResultDisplay.coordinate(value);
    }

    /**
     * Works on a clone, so r stays unchanged. Index 0 is never touched. With wgsOnly, only index 3
     * is formatted.
     */
    static String[] formatCoordinates(String[] r, boolean wgsOnly) {
        String[] out = r.clone();
        for (int i = 1; i <= 3 && i < out.length; i++) {
            if (wgsOnly && i < 3) {
                continue;
            }
            try {
                // Any runtime failure keeps the input text rather than dropping the cell.
                out[i] = formatCoordinate(CoordinateFormat.number(r[i]));
            } catch (RuntimeException malformed) {
                // Показваме оригиналната стойност, ако не е число.
                out[i] = r[i];
            }
        }
        return out;
    }

    /** За ред 2 зоната е винаги 0. */
    static int zoneOrDefault(int row, int zone) {
        return row == 2 ? 0 : zone;
    }

    static String[] zoneNames(int row) {
        // Returns a clone, so callers cannot alter the shared ZONES entry. Any other row must be a
        // valid ZONES index.
        return row == 2
                ? new String[]{"Кадастрална"}
                : CoordOptions.ZONES[row].clone();
    }
}
