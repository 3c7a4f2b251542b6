/*
 * Common entry point for enrollment lifecycle events; each implementation reacts to one event,
 * given a Context.
 */
package app.lifecycle;

import android.content.Context;

public interface EnrollmentEventHandler {
    void handle(Context context);
}
