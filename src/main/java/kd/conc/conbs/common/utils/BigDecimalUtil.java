/*
 * Treats a null amount or any zero, even 0.00, as blank.
 */
package kd.conc.conbs.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * 金额为空或为零
     */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
