/*
 * Sends each log call to every registered LogSink with a numeric level: Android Log priorities
 * from verbose to error, and 1 for trace. Each sink decides for itself whether to print. Until
 * addSink registers a sink, every call does nothing. The methods that take a throwable append the
 * text from stackTraceToString.
 */
package app.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class Logger
{
    public static ArrayList<LogSink> sinks = new ArrayList();

    /**
     * Rejects null and a sink already present by equals, returning false, so each sink gets each
     * message once.
     */
    public static synchronized boolean addSink(LogSink logSink) {
        boolean added;
        if (logSink == null) {
            return false;
        }
        if (!sinks.contains(logSink)) {
            added = sinks.add(logSink);
        } else {
            added = false;
        }
        return added;
    }

    public static void debug(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.DEBUG, tag, message);
        }
    }

    public static void error(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.ERROR, tag, message);
        }
    }

    /**
     * errorWithStack builds the same message. For a host lookup failure only a trailing newline
     * follows the message.
     */
    public static void errorWithCause(String tag, String message, Throwable throwable) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.ERROR, tag, message + "\n" + Logger.stackTraceToString(throwable));
        }
    }

    /**
     * A null throwable gives "". Otherwise the full printStackTrace text is returned, causes
     * included.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Unreachable-host failures are logged without a stack trace.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException) {
                return "";
            }
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void info(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.INFO, tag, message);
        }
    }

    public static void trace(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(1, tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.VERBOSE, tag, message);
        }
    }

    public static void warn(String tag, String message) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.WARN, tag, message);
        }
    }

    public static void errorWithStack(String tag, String message, Throwable throwable) {
        for (LogSink logSink : sinks) {
            logSink.log(Log.ERROR, tag, message + "\n" + Logger.stackTraceToString(throwable));
        }
    }
}
