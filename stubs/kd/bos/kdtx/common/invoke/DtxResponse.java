// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
