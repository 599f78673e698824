// Stand-in for MPAndroidChart v2.1.6 Utils: number formatting only.
package com.github.mikephil.charting.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public final class Utils {

    private Utils() {
    }

    /**
     * Fixed decimals in the default locale, e.g. (1234.5f, 2, true) gives "1,234.50" in English
     * and "1.234,50" in Italian.
     */
    public static String formatNumber(float number, int digits, boolean separateThousands) {
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        if (Float.isNaN(number) || Float.isInfinite(number))
            return format.format(number);
        // Through the float's shortest decimal form, so 1.005f rounds to 1.01, not 1.00.
        return format.format(new BigDecimal(Float.toString(number)));
    }
}
