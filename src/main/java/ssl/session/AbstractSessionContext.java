/*
 * Base for SSL session contexts that adds a last-access timestamp and a hook that subclasses
 * implement to receive a session.
 */
package ssl.session;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public abstract class AbstractSessionContext implements SSLSessionContext {
    public long lastAccessed;

    public abstract void onSession(SSLSession session);
}
