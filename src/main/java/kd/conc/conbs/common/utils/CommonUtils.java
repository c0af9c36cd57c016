/*
 * Treats a null map and an empty map alike as empty.
 */
package kd.conc.conbs.common.utils;

import java.util.Map;

public class CommonUtils {

    /**
     * Map为空或无元素
     */
    public static boolean isNull(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
