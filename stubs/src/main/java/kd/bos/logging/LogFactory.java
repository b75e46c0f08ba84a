/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates Log instances on top of java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger jul = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            public void error(String msg, Throwable t) {
                jul.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                jul.log(Level.SEVERE, String.valueOf(t), t);
            }

            private void log(Level level, String msg, Object[] args) {
                if (!jul.isLoggable(level)) {
                    return;
                }
                Throwable t = null;
                int n = args == null ? 0 : args.length;
                if (n > 0 && args[n - 1] instanceof Throwable) {
                    t = (Throwable) args[n - 1];
                    n--;
                }
                StringBuilder sb = new StringBuilder();
                String text = String.valueOf(msg);
                int from = 0;
                int i = 0;
                int at;
                while (i < n && (at = text.indexOf("{}", from)) >= 0) {
                    sb.append(text, from, at).append(args[i++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                jul.log(level, sb.toString(), t);
            }
        };
    }
}
