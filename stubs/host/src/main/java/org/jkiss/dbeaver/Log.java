/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through java.util.logging under the class name.
 */
public class Log {

    private final Logger logger;

    private Log(Class<?> type) {
        this.logger = Logger.getLogger(type.getName());
    }

    public static Log getLog(Class<?> type) {
        return new Log(type);
    }

    public void debug(Object message) {
        log(Level.FINE, message);
    }

    public void info(Object message) {
        log(Level.INFO, message);
    }

    public void error(Object message) {
        log(Level.SEVERE, message);
    }

    private void log(Level level, Object message) {
        if (message instanceof Throwable) {
            logger.log(level, ((Throwable) message).getMessage(), (Throwable) message);
        } else {
            logger.log(level, String.valueOf(message));
        }
    }
}
