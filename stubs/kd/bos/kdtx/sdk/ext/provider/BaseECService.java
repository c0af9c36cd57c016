// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    /** The host's entry for a distributed-transaction (EC) call of the service. */
    public DtxResponse execute(Object param, Object envelope) throws Exception {
        return doExecute(param, envelope);
    }

    protected abstract DtxResponse doExecute(Object param, Object envelope) throws Exception;
}
