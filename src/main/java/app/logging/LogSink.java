package app.logging;

import android.util.Log;

public abstract class LogSink
{
    public int minLevel;
    public String tag;

    public LogSink(String tag) {
        // Default VERBOSE admits verbose and above and drops trace (1).
        this.minLevel = Log.VERBOSE;
        this.tag = tag;
    }

    public abstract void log(int level, String tag, String message);
}
