/*
 * Declares two methods with identical signatures that build a Request from a proxy and a prior
 * Response, either of which may throw UnknownHostException.
 */
package app.net.http;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.Proxy;
import java.net.UnknownHostException;

public interface DnsLookup {
    public Request resolve(Proxy proxy, Response response) throws UnknownHostException;
    public Request resolveAll(Proxy proxy, Response response) throws UnknownHostException;

}
