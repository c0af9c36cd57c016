// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Set by the host for the user of the request. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
