/*
 * Callback contract for self-update progress bytes and integer status codes.
 */
package app.selfupdate;

public abstract class SelfUpdateListener {

    public abstract void onProgress(long bytesTransferred, long totalBytes);

    public abstract void onStatus(int status);

}
