/*
 * Projects latitude and longitude in radians to northing and easting in metres, and back, for a
 * conic projection with fixed parameters and for a transverse Mercator projection whose parameters
 * are passed in. The forward functions are closed-form. The inverses iterate: unlcc by repeated
 * latitude substitution, and untm by Newton steps that call tm. Each function returns a
 * two-element array.
 */
package eu.telririo.bgs;

public strictfp class Projections {
    static final double GRS = 1.0 / 298.257222101;
    static final double INTL = 1.0 / 297.0;
    static final double KRASS = 1.0 / 298.3;
    static double asinh(double x) { return Math.log(x + Math.sqrt(x * x + 1)); }

    static double atanh(double x) { return 0.5 * Math.log((1 + x) / (1 - x)); }

    public static double[] lcc(double p, double l) {
        double[] c = lccConstants();
        double r = 6378137 * c[2] * Math.pow(conformalTerm(p, c[0]), c[1]);
        double a = c[1] * (l - Math.toRadians(25.5));
        return new double[]{4725824.3591 + c[3] - r * Math.cos(a), 500000 + r * Math.sin(a)};
    }

    static double[] lccConstants() {
        double e = Math.sqrt(0.006694380022900787);
        double p1 = Math.toRadians(42), p2 = Math.toRadians(43.333333333333336), p0 = Math.toRadians(42.6678756833333);
        // The cone constant n is the log ratio of the meridional scale terms divided by the log
        // ratio of the conformal terms at the two standard latitudes. f then scales the cone so
        // that the first latitude keeps true scale.
        double n = Math.log(meridionalScale(p1, e) / meridionalScale(p2, e)) / Math.log(conformalTerm(p1, e) / conformalTerm(p2, e));
        double f = meridionalScale(p1, e) / (Math.pow(conformalTerm(p1, e), n) * n);
        // The fourth element is the radius at the origin latitude, which lcc and unlcc combine
        // with the northing offset to place the origin.
        return new double[]{e, n, f, 6378137 * f * Math.pow(conformalTerm(p0, e), n)};
    }

    static double meridionalScale(double p, double e) { return Math.cos(p) / Math.sqrt(1 - e * e * Math.sin(p) * Math.sin(p)); }

    static double conformalTerm(double p, double e) {
        double s = Math.sin(p) * e;
        return Math.tan(Math.PI / 4 - p / 2) / Math.pow((1 - s) / (1 + s), e / 2);
    }

    public static double[] tm(double p, double l, double m0, double a, double f, double k0,
                            double fe) {
        // n is the third flattening. a0 is the rectifying radius from its even-power series, and
        // al holds the sixth-order series coefficients, with index 0 unused.
        double n = f / (2 - f), n2 = n * n, n3 = n2 * n, n4 = n2 * n2, n5 = n4 * n, n6 = n3 * n3, a0 = a / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256);
        double[] al = {0, n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800, 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360, 61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440, 49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600, 34729 * n5 / 80640 - 3418889 * n6 / 1995840, 212378941 * n6 / 319334400};
        double e = Math.sqrt(f * (2 - f)), ang = l - Math.toRadians(m0);
        double tp = Math.tan(p), sp = Math.sinh(e * atanh(e * tp / Math.sqrt(1 + tp * tp)));
        double tau = tp * Math.sqrt(1 + sp * sp) - sp * Math.sqrt(1 + tp * tp);
        double xp = Math.atan2(tau, Math.cos(ang)), ep = asinh(Math.sin(ang) / Math.sqrt(tau * tau + Math.cos(ang) * Math.cos(ang))), x = xp, y = ep;
        for (int j = 1; j <= 6; j++) {
            x += al[j] * Math.sin(2 * j * xp) * Math.cosh(2 * j * ep);
            y += al[j] * Math.cos(2 * j * xp) * Math.sinh(2 * j * ep);
        }
        // The northing has no false-northing term and is measured from the equator; only fe shifts
        // the easting.
        return new double[]{k0 * a0 * x, fe + k0 * a0 * y};
    }

    public static double[] unlcc(double north, double east) {
        double[] c = lccConstants();
        double x = east - 500000, y = c[3] - (north - 4725824.3591);
        double t = Math.pow(Math.hypot(x, y) / (6378137 * c[2]), 1 / c[1]);
        double p = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 12; i++) {
            double s = c[0] * Math.sin(p);
            p = Math.PI / 2 - 2 * Math.atan(Math.pow((1 - s) / (1 + s), c[0] / 2) * t);
        }
        return new double[]{p, Math.toRadians(25.5) + Math.atan2(x, y) / c[1]};
    }

    public static double[] untm(double north, double east, double m0, double a, double f, double k0,
                              double fe) {
        // The starting guess treats the ellipsoid as a sphere of radius a·k0: latitude comes from
        // the northing, and longitude from the easting offset divided by the radius of that
        // parallel.
        double lam = Math.toRadians(m0) + (east - fe) / (a * k0 * Math.cos(north / (a * k0))), p = north / (a * k0);
        for (int i = 0; i < 15; i++) {
            double[] f0 = tm(p, lam, m0, a, f, k0, fe);
            double du = north - f0[0], dv = east - f0[1];
            if (Math.max(Math.abs(du), Math.abs(dv)) < 1e-8) return new double[]{p, lam};
            double h = 1e-7;
            double[] a0 = tm(p + h, lam, m0, a, f, k0, fe), b0 = tm(p, lam + h, m0, a, f, k0, fe);
            // Forward differences with a step of 1e-7 radians estimate the 2×2 Jacobian of
            // (northing, easting) with respect to (latitude, longitude). The update solves that
            // system by Cramer's rule.
            double aP = (a0[0] - f0[0]) / h, bP = (b0[0] - f0[0]) / h, cP = (a0[1] - f0[1]) / h, dP = (b0[1] - f0[1]) / h, det = aP * dP - bP * cP;
            p += (dP * du - bP * dv) / det;
            lam += (aP * dv - cP * du) / det;
        }
        // Reached when 15 Newton steps fail to bring both residuals below 1e-8 metres.
        throw new IllegalArgumentException("Координатите са извън обхвата на проекцията.");
    }
}
