/*
 * Holds one process-wide application Context. getAppContext returns whatever setContext last
 * stored, or null before any setContext call. getInstance reads the instance without locking and
 * falls back to the synchronized ensureInstance only when the instance is still null, so creation
 * happens under the class lock.
 */
package app.fentenex.context;

import android.content.Context;

public class ContextHolder {
    public static ContextHolder instance;
    public Context context;

    public static Context getAppContext() {
        return getInstance().getContext();
    }
    public static ContextHolder getInstance() {
        return (instance == null) ? ensureInstance() : instance;
    }
    public static synchronized ContextHolder ensureInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
}
