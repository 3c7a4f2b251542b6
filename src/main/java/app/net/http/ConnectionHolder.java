/*
 * Mutable holder for one OkHttp connection, null until assigned.
 */
package app.net.http;

import com.squareup.okhttp.Connection;

public final class ConnectionHolder {
    public Connection connection;

}
