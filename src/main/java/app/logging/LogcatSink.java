package app.logging;

import android.annotation.SuppressLint;
import android.util.Log;

public class LogcatSink
extends LogSink
{
    public LogcatSink(String tag) {
        super(tag);
    }

    @SuppressLint(value={"LogTagMismatch"})
    @Override
    public void log(int level, String tag, String message) {
        if (!this.isLoggable(level)) {
            return;
        }
        Log.println(this.toAndroidLevel(level), tag, message);
    }

    public int toAndroidLevel(int level) {
        // Levels 2 to 7 already match android.util.Log priorities; trace (1) has none, so it
        // prints as VERBOSE.
        int androidLevel = level;
        if (level == 1) {
            androidLevel = Log.VERBOSE;
        }
        return androidLevel;
    }

    /**
     * Trace (1) passes only when minLevel is 0 or below.
     */
    public boolean isLoggable(int level) {
        int minLevel = this.minLevel;
        // A minimum level of 1 turns this sink off entirely.
        if (minLevel > level || minLevel == 1) {
            return false;
        }
        return true;
    }
}
