// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object envelope);
}
