// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    /** Hands on to java.util.logging. */
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Throwable throwable) {
                logger.log(Level.INFO, message, throwable);
            }
        };
    }
}
