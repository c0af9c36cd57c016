// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.dataentity.resource;

public class ResManager {

    /** No language packs here: the text is given back as written. */
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
