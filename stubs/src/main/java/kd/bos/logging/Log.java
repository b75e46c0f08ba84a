/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.logging;

/** Logger; messages use {} placeholders, a trailing Throwable argument is logged with its stack. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
