// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
}
