/*
 * Reads start.device, start.data, start.action and start.timeout from system properties and hands
 * them to AppHost.start. When the device or data property is missing, it comes through as null and
 * is skipped; the action defaults to boot completed and the timeout to 120 s.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app in its host, Robolectric, as the README says. The default test
 * run skips it (its name is no test's); -Dtest=Start runs it with -Dstart.action=ACTION (a
 * broadcast action, or a service class to start), -Dstart.device=FILE (see AppHost.applyDevice)
 * -Dstart.data=DIR (the stand-in server's data folder) and -Dstart.timeout=MILLIS.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Prints the app's log to standard out.
        ShadowLog.stream = System.out;
        AppHost.start(System.getProperty("start.device"), System.getProperty("start.data"),
                System.getProperty("start.action", "android.intent.action.BOOT_COMPLETED"),
                Long.getLong("start.timeout", 120000L));
    }
}
