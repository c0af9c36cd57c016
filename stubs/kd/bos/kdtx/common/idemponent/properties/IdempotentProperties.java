// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {

    private final String key;

    public IdempotentProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
