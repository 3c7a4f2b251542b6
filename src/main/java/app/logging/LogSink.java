package app.logging;

public abstract class LogSink
{
    public int minLevel;
    public String tag;

    public LogSink(String tag) {
        // Default 2 admits verbose and above and drops trace (1).
        this.minLevel = 2;
        this.tag = tag;
    }

    public abstract void log(int level, String tag, String message);
}
