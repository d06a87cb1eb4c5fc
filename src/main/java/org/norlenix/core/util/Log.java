/*
 * Every call first gets the shared Logger, which is built lazily in the data folder on first use,
 * then formats the message and hands it on at its level; while no Logger exists, messages are
 * dropped.
 */
package org.norlenix.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The program log: static calls handed on to a Logger writing to Norlenix.log in the data folder
 * (the file the LOG command of the node reads). Messages with arguments are String.format patterns.
 */
public class Log {
    private static Logger logger = null;
    /**
     * Set while the Logger is being built, so a log call made during construction gets null
     * instead of building a second one.
     */
    private static boolean starting = false;

    /**
     * A constructor failure still clears the flag in finally, so the exception reaches the caller
     * and the next call tries again.
     */
    private static synchronized Logger get() {
        if (logger == null && !starting) {
            starting = true;
            try {
                logger = new Logger(Utils.getHomeFolder() + "Norlenix.log");
            } finally {
                starting = false;
            }
        }
        return logger;
    }

    /**
     * Without arguments the text is kept as is, so a lone '%' can't throw; a pattern that doesn't
     * fit its arguments keeps them appended, e.g. ("%d", "x") gives "%d [x]".
     */
    private static String format(String format, Object... args) {
        if (format == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            return format + " " + Arrays.toString(args);
        }
    }

    private static String stack(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void debug(String format, Object... args) {
        Logger l = get();
        if (l != null) {
            l.debug(format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        Logger l = get();
        if (l != null) {
            l.info(format(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        Logger l = get();
        if (l != null) {
            l.warn(format(format, args));
        }
    }

    public static void error(String format, Object... args) {
        Logger l = get();
        if (l != null) {
            l.error(format(format, args));
        }
    }

    public static void error(Throwable ex) {
        error("%s", stack(ex));
    }

    public static void error(Throwable ex, String format, Object... args) {
        // The stack trace comes first, followed by the formatted message on an arrow line.
        error("%s\n -->%s", stack(ex), format(format, args));
    }
}
