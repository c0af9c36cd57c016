// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.common;

import java.util.HashMap;

/** The param of a distributed-transaction call, by name. */
public class CommonParam extends HashMap<String, Object> {
}
