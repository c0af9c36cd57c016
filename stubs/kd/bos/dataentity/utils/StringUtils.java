// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
