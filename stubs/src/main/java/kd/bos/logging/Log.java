// Stand-in for the Kingdee Cosmic platform: the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void debug(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
