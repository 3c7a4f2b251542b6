package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import standin.StandInServer;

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
        ShadowLog.stream = System.out;
        AppHost.blockExit();
        StandInServer server = null;
        try {
            AppHost.boot();
            String device = System.getProperty("start.device");
            if (device != null && !device.isEmpty()) {
                AppHost.applyDevice(device);
            }
            String data = System.getProperty("start.data");
            if (data != null && !data.isEmpty()) {
                server = AppHost.startServer(data);
            }
            AppHost.deliver(System.getProperty("start.action", "android.intent.action.BOOT_COMPLETED"));
            AppHost.run(3000, Long.getLong("start.timeout", 120000L));
            Thread.sleep(1500);
        } finally {
            // Whatever the app does, the run gives the port and the process back.
            if (server != null) {
                server.stop();
            }
            AppHost.allowExit();
        }
    }
}
