/*
 * Hosts the app inside a Robolectric test the way a device would. boot installs TLS providers and
 * a fresh WorkManager, applyDevice turns a properties file into device facts, and deliver starts a
 * service or broadcasts an action. run and runUntil then call step repeatedly: each step advances
 * the paused main looper by the real time passed since the last step, finishes pending uninstalls
 * and creates the services the app started. boot and step share the lastStep timestamp, and start
 * wraps the sequence in exit blocking and server teardown.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.samsung.android.knox.wkes.core.BulkEnrollmentCheckService;
import com.samsung.android.knox.wkes.core.Core;

import standin.StandInServer;

/**
 * The host's part of a run under Robolectric: device facts, delivery of actions, and the loop
 * that runs the looper, started services and work until the app is idle or shut down.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Core.shutdown ends the process as on a device; a test keeps running after it. */
    @SuppressWarnings("removal")
    public static void blockExit() {
        // Every System.exit now throws SecurityException, so an exit from the app surfaces as an
        // exception in the calling thread instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                System.out.println("The app ends its process: System.exit(" + status + ")");
                throw new SecurityException("exit blocked: " + status);
            }

            // Every other permission is granted; without this override the default policy would
            // deny much of what the run does, such as reflection.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    /**
     * What the system does as the app's process starts, beside creating the application from the
     * manifest: Android's TLS providers that the JVM lacks (HostTrust, and BouncyCastle for the BKS
     * key store type), and WorkManager's initialization provider (Robolectric installs no
     * providers). The library's singleton outlives one test's application, so it is cleared first.
     */
    public static void boot() throws ReflectiveOperationException {
        // Providers are process-wide and outlive each test, so they are added once; HostTrust at
        // position 1 wins the X509 TrustManagerFactory lookup ahead of SunJSSE.
        if (Security.getProvider("HostTrust") == null) {
            Security.insertProviderAt(new HostTrust(), 1);
            // Appended last, so BouncyCastle serves only what the earlier providers lack, such as
            // the BKS key store type.
            Security.addProvider(new BouncyCastleProvider());
        }
        // With the delegate and the cached default instance both cleared, initialize below creates
        // a new instance bound to this test's application, instead of reusing the one from an
        // earlier test.
        WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field field = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        // Resets the step clock, so the first step does not advance the looper by the time spent
        // before this boot.
        lastStep = System.currentTimeMillis();
        WorkManager.initialize(app(), new Configuration.Builder().build());
    }

    @SuppressWarnings("removal")
    public static void allowExit() {
        // Must follow every blockExit, or exits in later tests would still be blocked.
        System.setSecurityManager(null);
    }

    /**
     * Starts the stand-in server of stubs/ on data folders (separated by ','; the first that has a
     * file wins), on port 443 as the app's URLs say.
     */
    public static StandInServer startServer(String dataDirs) throws Exception {
        // Relative folders resolve against the working directory; an empty entry, as from a
        // leading comma, becomes the working directory itself.
        java.util.List<java.nio.file.Path> folders = new java.util.ArrayList<>();
        for (String dir : dataDirs.split(",")) {
            folders.add(Paths.get(dir).toAbsolutePath().normalize());
        }
        // The key store path is relative to the working directory; port 443 is used because the
        // app's URLs carry no port.
        return new StandInServer(Paths.get("stubs/standin/server.p12"), "changeit".toCharArray(), 443, folders);
    }

    /**
     * Runs the bulk enrollment check service on the start example's device against the stand-in
     * server on the given data folders, until the app shuts down (its exit, a second later, is
     * blocked) or is idle.
     */
    public static StandInServer enroll(String... dataDirs) throws Exception {
        // Uses the fixed start device file and a 60 s timeout; the data folders keep the order
        // they are given in.
        return start("src/test/resources/start/device.properties", String.join(",", dataDirs),
                BulkEnrollmentCheckService.class.getName(), 60000);
    }

    /**
     * A run as the start command makes it: the device file and the stand-in server's data folders
     * (either may be null or empty), then the action, until the app is idle, shut down or the time
     * is out. Whatever the app does, the server is stopped and the process is given back.
     */
    public static StandInServer start(String device, String data, String action, long timeoutMillis) throws Exception {
        // Blocking comes before boot, so a System.exit anywhere in the run throws instead of
        // ending the test JVM.
        blockExit();
        StandInServer server = null;
        try {
            boot();
            // A null or empty device keeps Robolectric's defaults; without data no server starts
            // and null is returned.
            if (device != null && !device.isEmpty()) {
                applyDevice(device);
            }
            if (data != null && !data.isEmpty()) {
                server = startServer(data);
            }
            deliver(action);
            // Three seconds without activity count as idle.
            run(3000, timeoutMillis);
        } finally {
            if (server != null) {
                server.stop();
            }
            // The 1.5 s wait lets a System.exit that the app's threads issue shortly after
            // shutdown still meet the blocking manager before allowExit removes it.
            Thread.sleep(1500);
            allowExit();
        }
        // The stopped server is returned, and the flow tests read its requests list afterwards.
        return server;
    }

    public static Application app() {
        // Robolectric's application for the current test, which is created anew for each test.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Applies a device file: prop.KEY (system property), global.KEY (global setting),
     * pref.FILE.KEY (shared preference; true/false as booleans), network=up|down, and
     * package.NAME=SIGNATURE (an installed package signed with that hex signature).
     */
    public static void applyDevice(String path) throws IOException {
        Properties facts = new Properties();
        try (Reader in = new FileReader(path)) {
            facts.load(in);
        }
        // Keys follow Properties syntax and values are trimmed; a key with none of the prefixes
        // below is ignored.
        for (String key : facts.stringPropertyNames()) {
            String value = facts.getProperty(key).trim();
            // The substring lengths match the prefixes: prop. 5, global. 7, pref. 5, package. 8;
            // so prop.ro.x sets the system property ro.x.
            if (key.startsWith("prop.")) {
                ShadowSystemProperties.override(key.substring(5), value);
            } else if (key.startsWith("global.")) {
                Settings.Global.putString(app().getContentResolver(), key.substring(7), value);
            } else if (key.startsWith("pref.")) {
                // Splits at the first dot only: pref.BulkEnrollment.checkRequired gives file
                // BulkEnrollment and key checkRequired, so a key may contain dots but a file name
                // may not; a pref key without a second dot leaves no parts[1] and throws.
                String[] parts = key.substring(5).split("\\.", 2);
                setPreference(parts[0], parts[1], value);
            } else if (key.equals("network")) {
                // Any value but up, including down, turns the network off.
                setNetwork(value.equals("up"));
            } else if (key.startsWith("package.")) {
                PackageInfo info = new PackageInfo();
                info.packageName = key.substring(8);
                // Signature(String) parses hex, so the value must be a hex string.
                info.signatures = new Signature[] {new Signature(value)};
                shadowOf(app().getPackageManager()).installPackage(info);
            }
        }
    }

    public static void setPreference(String file, String key, String value) {
        android.content.SharedPreferences.Editor editor = app().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        // Only exactly true or false become booleans; True or 1 are stored as strings, and reading
        // those with getBoolean throws ClassCastException.
        if (value.equals("true") || value.equals("false")) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        // commit returns once the write is done, so a run that follows reads the value.
        editor.commit();
    }

    /** A Wi-Fi network that is up, or no active network. */
    public static void setNetwork(boolean up) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The previous network is kept so that callbacks can be told it was lost.
        Network before = cm.getActiveNetwork();
        shadowOf(cm).setDefaultNetworkActive(up);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Read after the update, so this is the network now active, or null when down.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Capabilities are registered only for an up network.
        if (up) {
            shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        // Callbacks get onLost only if a network was active before, so a second down in a row
        // reports nothing.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (up) {
                callback.onCapabilitiesChanged(network, caps);
            } else if (before != null) {
                callback.onLost(before);
            }
        }
    }

    /** Starts the named service class, or sends the action to the receivers the manifest registers. */
    public static void deliver(String action) {
        try {
            // Any class that loads is treated as a service; any other string, such as
            // android.intent.action.BOOT_COMPLETED, is broadcast to this app's receivers only.
            Class<?> service = Class.forName(action);
            startService(new Intent(app(), service));
        } catch (ClassNotFoundException e) {
            app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void startService(Intent intent) {
        try {
            Class service = Class.forName(intent.getComponent().getClassName());
            // create and startCommand(flags 0, startId 1) stand for the system's onCreate and
            // onStartCommand; each call builds a new instance, so a service started twice gets two
            // instances.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One step of the host: the main looper's clock follows the real time that has passed (the
     * libraries read the real wall clock), its due tasks run, and the services the app has started
     * are created. Returns whether anything was due or started.
     */
    private static long lastStep = System.currentTimeMillis();

    /**
     * The looper moves by real elapsed time so that delayed tasks stay in step with the wall clock
     * the libraries read; 250 ms since the last step advance the looper 250 ms.
     */
    public static boolean step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = System.currentTimeMillis();
        // Clamped at zero, so a backward clock jump never asks the looper to go back.
        Duration elapsed = Duration.ofMillis(Math.max(0, now - lastStep));
        lastStep = now;
        Duration next = main.getNextScheduledTaskTime();
        // Zero means nothing is queued; otherwise a task is due within this step. For example,
        // next at uptime 10 000, uptime 9 800 and 250 ms elapsed make 10 000 ≤ 10 050, so the step
        // counts as active.
        boolean active = !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis() + elapsed.toMillis();
        main.idleFor(elapsed);
        if (completeUninstalls()) {
            active = true;
        }
        Intent started;
        // Drains the queue, since a service created here may itself start others before the loop
        // ends.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            startService(started);
            active = true;
        }
        return active;
    }

    /** The platform's part of an uninstall: the package is removed and its status sent back. */
    private static boolean completeUninstalls() {
        PackageManager pm = app().getPackageManager();
        ShadowPackageInstaller installer = shadowOf(pm.getPackageInstaller());
        // The pending uninstalls live in a private map of ShadowPackageInstaller, read by
        // reflection, so this depends on that field's name.
        Map<String, ?> uninstalled = ReflectionHelpers.getField(installer, "uninstalledPackages");
        boolean any = false;
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String packageName : new ArrayList<>(uninstalled.keySet())) {
            // Read before the entry is removed on the next line, since the receiver is looked up
            // by the same package name.
            IntentSender status = installer.getLastUninstalledStatusReceiver(packageName);
            uninstalled.remove(packageName);
            shadowOf(pm).removePackage(packageName);
            try {
                // Reports STATUS_SUCCESS with the package name, as the platform's installer does
                // once removal is done.
                status.sendIntent(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
            any = true;
        }
        return any;
    }

    /**
     * Runs the looper, the services the app starts and its background threads until nothing has
     * happened for quietMillis, or the app has shut down.
     */
    public static void run(long quietMillis, long timeoutMillis) throws InterruptedException {
        // Ends at the deadline, when Core.getInstance() is null, or when quietMillis pass with no
        // active step; with quietMillis 3000, three seconds of idle steps end the run.
        long end = System.currentTimeMillis() + timeoutMillis;
        long lastActivity = System.currentTimeMillis();
        // Core is checked before any step, so a run that starts with no Core returns at once.
        while (System.currentTimeMillis() < end && Core.getInstance() != null) {
            if (step()) {
                lastActivity = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastActivity > quietMillis) {
                return;
            }
            // The 100 ms pause gives the app's own threads time to work, and the next step
            // advances the looper by about that much.
            Thread.sleep(100);
        }
    }

    /** Runs as run does until the condition holds; false when the time ran out first. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Unlike run, this ignores Core and quiet time, so it keeps stepping after shutdown; a
        // condition that is already true returns without a single step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
            Thread.sleep(100);
        }
        return true;
    }
}
