// Stand-in for the Kingdee Cosmic platform: the platform's log factory; writes to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, dropping message arguments, so placeholders stay unfilled; the
 * platform log fills them.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> c) {
        Logger l = Logger.getLogger(c.getName());
        return new Log() {
            public void info(String msg, Object... a) {
                l.log(Level.INFO, msg);
            }

            public void debug(String msg, Object... a) {
                l.log(Level.FINE, msg);
            }

            public void warn(String msg, Object... a) {
                l.log(Level.WARNING, msg);
            }

            public void warn(Throwable t) {
                l.log(Level.WARNING, t.getMessage(), t);
            }

            public void error(String msg, Object... a) {
                l.log(Level.SEVERE, msg);
            }

            public void error(Throwable t) {
                l.log(Level.SEVERE, t.getMessage(), t);
            }

            public void error(String msg, Throwable t) {
                l.log(Level.SEVERE, msg, t);
            }
        };
    }
}
