/*
 * Callback taking a context and a string, injected by ReceiverComponentImpl.
 */
package receiver;

import android.content.Context;

public interface ReceiverCallback {
    void handle(Context context, String value);
}
