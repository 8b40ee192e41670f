/*
 * Static console logging used across the package to report refused input; logException passes
 * through log.
 */
package d.j.a;

/**
 * Logs errors and warnings to standard error and information to standard output. Nothing throws.
 */
public class Logger {

    /**
     * Logs a message.
     *
     * @param message the message
     * @param type 0 for an error, 1 for a warning
     */
    public static void log(String message, int type) {
        // Only type 0 gets the error prefix; any other value, 2 included, is printed as a warning.
        System.err.println((type == 0 ? "[ ERROR ] " : "[ WARNING ] ") + message);
    }

    /**
     * Logs an information.
     *
     * @param message the message
     */
    public static void info(String message) {
        System.out.println("[ INFO ] " + message);
    }

    /**
     * Logs an exception.
     *
     * @param e the exception
     * @param type 0 for an error, 1 for a warning
     */
    public static void logException(Exception e, int type) {
        // toString gives the class name and message, with no stack trace.
        log(e.toString(), type);
    }
}
