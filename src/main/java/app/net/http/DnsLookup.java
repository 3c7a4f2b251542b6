package app.net.http;

import java.net.Proxy;
import java.net.UnknownHostException;

/**
 * Both methods take a proxy and a response, return a request, and may throw UnknownHostException.
 */
public interface DnsLookup {
    public HttpRequest resolve(Proxy proxy, HttpResponse response) throws UnknownHostException;
    public HttpRequest resolveAll(Proxy proxy, HttpResponse response) throws UnknownHostException;

}
