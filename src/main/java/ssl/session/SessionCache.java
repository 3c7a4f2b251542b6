/*
 * Session context that can also look up a cached SSL session by hostname and port.
 */
package ssl.session;

import javax.net.ssl.SSLSession;

public abstract class SessionCache extends AbstractSessionContext {

    public abstract SSLSession lookupSession(String hostname, int port);
}
