/*
 * Converts meters to kilometers, rounded to two decimals.
 */
package br.com.ixnorex.mobile.utils;

import java.math.BigDecimal;

public class ConversionUtils {


    public static float metersToKilometers(double meters) {

        // For example, 1235 m gives 1.235, which rounds half-up to 1.24.
        return BigDecimal.valueOf(meters/1000).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

    }

}
