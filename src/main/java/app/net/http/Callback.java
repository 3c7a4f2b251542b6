/*
 * Redeclares OkHttp's two callback methods, for a failed request and for a received response.
 */
package app.net.http;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface Callback extends com.squareup.okhttp.Callback {
    public void onFailure(Request request, IOException e);
    public void onResponse(Response response) throws IOException;
}
