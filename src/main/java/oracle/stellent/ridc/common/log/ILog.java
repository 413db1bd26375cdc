package oracle.stellent.ridc.common.log;

/**
 * Logging interface used throughout the library.
 */
public interface ILog {
    /**
     * Severity of a log message, from the most verbose to the most severe.
     */
    public enum Level {
        /**
         * Ordered from most verbose to most severe; LogFactory maps them to FINER, FINE, WARNING
         * and SEVERE.
         */
        TRACE, DEBUG, WARN, ERROR
    }

    /**
     * Logs a message at the given level.
     *
     * @param message the message
     * @param level the level
     */
    public void log(String message, Level level);

    /**
     * Logs a message and its cause at the given level.
     *
     * @param message the message
     * @param throwable the cause
     * @param level the level
     */
    public void log(String message, Throwable throwable, Level level);

    /**
     * Returns true if messages at the given level are written.
     *
     * @param level the level
     * @return true if enabled
     */
    public boolean isLogEnabled(Level level);
}
