// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable throwable);
}
