package oracle.stellent.ridc.common.log;

import java.util.logging.Logger;

/**
 * Creates ILog instances that write through java.util.logging, one logger per class name.
 */
public class LogFactory {

    /**
     * Returns the log for the given class.
     *
     * @param clazz the class that logs
     * @return the log
     */
    public static ILog getLog(Class<?> clazz) {
        // Each call makes a new wrapper, but Logger.getLogger returns the same logger for the same
        // name, so level and handler settings are shared.
        return new JdkLog(Logger.getLogger(clazz.getName()));
    }

    private static java.util.logging.Level toJdkLevel(ILog.Level level) {
        switch (level) {
            case TRACE:
                return java.util.logging.Level.FINER;
            case DEBUG:
                return java.util.logging.Level.FINE;
            case WARN:
                return java.util.logging.Level.WARNING;
            // ERROR falls here, and so would any level added later, mapping to SEVERE.
            default:
                return java.util.logging.Level.SEVERE;
        }
    }

    private static class JdkLog implements ILog {
        private final Logger m_logger;

        JdkLog(Logger logger) {
            m_logger = logger;
        }

        public void log(String message, Level level) {
            m_logger.log(toJdkLevel(level), message);
        }

        public void log(String message, Throwable throwable, Level level) {
            m_logger.log(toJdkLevel(level), message, throwable);
        }

        /**
         * Uses the same mapping as log, so isLogEnabled(TRACE) is true exactly when FINER is
         * loggable.
         */
        public boolean isLogEnabled(Level level) {
            return m_logger.isLoggable(toJdkLevel(level));
        }
    }
}
