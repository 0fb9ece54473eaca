/*
 * Divides prices at scale 2 with half-up rounding. The String overload parses both sides, divides
 * through the BigDecimal overload and prints the result without exponent notation.
 */
package com.tordevio.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Price arithmetic in BigDecimal and the two-decimal display format.
 */
public final class PriceFormatter {
    public static final DecimalFormat formatter = new DecimalFormat("0.00");
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public static String divide(String dividend, String divisor) {
        return divide(new BigDecimal(dividend), new BigDecimal(divisor)).toPlainString();
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // Example: 119.99 / 12 = 9.99916… rounds to 10.00. A zero divisor throws
        // ArithmeticException.
        return dividend.divide(divisor, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal perMonth(BigDecimal yearPrice, BigDecimal divisor) {
        return divide(yearPrice, divisor);
    }
}
