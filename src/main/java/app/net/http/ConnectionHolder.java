package app.net.http;

import app.net.http.support.Connection;

/**
 * Public mutable field; connection stays null until something assigns it.
 */
public final class ConnectionHolder {
    public Connection connection;

}
