/*
 * Formats a coordinate to three decimals, half-up: 2.0005 gives "2.001".
 */
package eu.telririo.bgs;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class ResultDisplay {
    static String coordinate(double value) {
        return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).toPlainString();
    }
}
