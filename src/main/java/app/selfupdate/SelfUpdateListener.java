package app.selfupdate;

public abstract class SelfUpdateListener {

    public abstract void onProgress(long total, long bytes);

    public abstract void onStatus(int status);

}
