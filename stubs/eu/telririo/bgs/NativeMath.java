/*
 * Stand-in for the app's native transformation core, which can't be had. It is not the official
 * core, and the core bytes are not read. datum is the EPSG:7806 transformation; calculate takes the
 * КС 1970 zones as 3° Gauss–Krüger strips on Krassovsky and passes the other plane tables through
 * unchanged. With it AppIntegrityCheck.checkControlPoints answers CONTROL_POINT.
 */
package eu.telririo.bgs;

final class NativeMath {
    /**
     * EPSG:7806 "Pulkovo 1942(83) to BGS2005 (1)": Molodensky-Badekas, position-vector convention.
     */
    static final double[] SHIFT = {5, -133, -104}, PIVOT = {4223032, 2032778, 4309209};
    static final double SCALE = -3.9901e-6, RX = seconds(-1.4), RY = seconds(-2), RZ = seconds(3.4);
    static final double KRASSOVSKY_A = 6378245.0, KRASSOVSKY_F = Projections.KRASS,
            GRS80_A = 6378137.0, GRS80_F = Projections.GRS;

    NativeMath(byte[] core) { }

    /**
     * Returns {x, y, code}; a nonzero code is an unknown table, direction or zone, or a point
     * outside the projection.
     */
    double[] calculate(int table, int direction, int zone, double x, double y) {
        if (table == 536240 && (direction == 1 || direction == 2)) {
            // К3 and К9 lie on 24°, К5 and К7 on 27°: the million prefixes 8 and 9.
            int meridian = zone == 3 || zone == 9 ? 24 : zone == 5 || zone == 7 ? 27 : 0;
            if (meridian == 0) return new double[]{x, y, 1};
            try {
                double[] r = direction == 2 ? Engine.ungk(x, y, meridian, false)
                        : Engine.gk(new double[]{x, y}, meridian, false);
                return new double[]{r[0], r[1], 0};
            } catch (IllegalArgumentException outside) {
                return new double[]{x, y, 2};
            }
        }
        boolean known = (table == 530496 || table == 540320) && (direction == 1 || direction == 2)
                || table == 540400 && direction >= 1 && direction <= 6;
        return new double[]{x, y, known ? 0 : 1};
    }

    /**
     * Mode 2 takes Pulkovo 1942(83) to BGS2005, mode 1 back. Latitude and longitude in radians;
     * returns {lat, lon, code}.
     */
    double[] datum(int mode, int a, int b, double lat, double lon, double h) {
        if (mode != 1 && mode != 2) return new double[]{lat, lon, 1};
        boolean forward = mode == 2;
        double[] s = geocentric(lat, lon, h, forward ? KRASSOVSKY_A : GRS80_A, forward ? KRASSOVSKY_F : GRS80_F);
        double[][] r = {{1, -RZ, RY}, {RZ, 1, -RX}, {-RY, RX, 1}};
        double[] d = new double[3], t = new double[3];
        for (int i = 0; i < 3; i++) d[i] = forward ? s[i] - PIVOT[i] : (s[i] - PIVOT[i] - SHIFT[i]) / (1 + SCALE);
        // Forward: t = pivot + shift + (1 + scale)·R·d. Back: R is solved, not flipped in sign.
        double[] v = forward ? d : solve(r, d);
        for (int i = 0; i < 3; i++)
            t[i] = PIVOT[i] + (forward ? SHIFT[i] + (1 + SCALE) * (r[i][0] * v[0] + r[i][1] * v[1] + r[i][2] * v[2]) : v[i]);
        double[] g = geodetic(t[0], t[1], t[2], forward ? GRS80_A : KRASSOVSKY_A, forward ? GRS80_F : KRASSOVSKY_F);
        return new double[]{g[0], g[1], 0};
    }

    static double seconds(double arcSeconds) { return Math.toRadians(arcSeconds / 3600); }

    static double[] geocentric(double lat, double lon, double h, double a, double f) {
        double e2 = f * (2 - f), n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[]{(n + h) * Math.cos(lat) * Math.cos(lon), (n + h) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + h) * Math.sin(lat)};
    }

    static double[] geodetic(double x, double y, double z, double a, double f) {
        double e2 = f * (2 - f), p = Math.hypot(x, y), lat = Math.atan2(z, p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat)), h = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1 - e2 * n / (n + h)));
        }
        return new double[]{lat, Math.atan2(y, x)};
    }

    /** Solves m·v = c exactly by Cramer's rule. */
    static double[] solve(double[][] m, double[] c) {
        double det = det(m);
        double[] v = new double[3];
        for (int j = 0; j < 3; j++) {
            double[][] k = {m[0].clone(), m[1].clone(), m[2].clone()};
            for (int i = 0; i < 3; i++) k[i][j] = c[i];
            v[j] = det(k) / det;
        }
        return v;
    }

    static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
