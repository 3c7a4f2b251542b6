package app.net.http;

import java.io.IOException;

/**
 * onFailure receives the failed request; onResponse itself may throw IOException.
 */
public interface Callback {
    public void onFailure(HttpRequest request, IOException e);
    public void onResponse(HttpResponse response) throws IOException;
}
