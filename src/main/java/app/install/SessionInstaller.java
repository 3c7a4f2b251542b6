/*
 * Installs and uninstalls Android packages through the platform PackageInstaller and reports each
 * outcome to an InstallCallback. installPackage runs createSession, then writeSession, then
 * commitSession, in that order. Its callback waits in the shared callbacksBySession map under the
 * session id as a string. The result comes later: the static sessionListener's onFinished calls
 * notifySessionResult, which fires the callback once and removes it. Uninstalls put their callback
 * in the same map under the package name, and a one-shot broadcast receiver delivers it.
 */
package app.install;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SessionInstaller {
    /**
     * Shared by installs, keyed by decimal session id, and uninstalls, keyed by package name. A
     * package name that looks like a number would collide with a session id. The map is
     * synchronized because callbacks arrive on the main looper while other threads may start
     * installs.
     */
    public static Map<String, InstallCallback> callbacksBySession = Collections.synchronizedMap(new HashMap<String, InstallCallback>());
    public static Map<String, InstallCallback> getCallbacksBySession() {
        return callbacksBySession;
    }

    public interface InstallCallback {

        /**
         * Callback with the operation result.
         * @param result - true if the operation is successful
         */
        void onResult(boolean result);
    }

    /**
     * A non-static inner class, so it needs a SessionInstaller instance. Callers can wait on this
     * object until finished becomes true, then read result.
     */
    public class ResultWaiter implements InstallCallback {

        public boolean finished;
        public boolean result;

        @Override
        public void onResult(boolean result) {
            // Both fields are set inside the monitor before the wake-up, so a waiter that locks
            // this object sees finished and result together.
            synchronized (this) {
                this.result = result;
                this.finished = true;
                notify();
                notifyAll();
            }
        }
    }

    /**
     * A single static listener is shared by every session, so it gets every session's events and
     * reacts only to onFinished.
     */
    public static PackageInstaller.SessionCallback sessionListener = new PackageInstaller.SessionCallback() {
        @Override
        public void onActiveChanged(int sessionId, boolean result) {
            Log.d("WKES:PackageInstaller", "sessionCallback onActiveChanged notifyResult i:" + sessionId + " result:" + result);
        }

        @Override
        public void onBadgingChanged(int sessionId) {
            Log.d("WKES:PackageInstaller", "sessionCallback onBadgingChanged notifyResult i:" + sessionId);
        }

        @Override
        public void onCreated(int sessionId) {
            Log.d("WKES:PackageInstaller", "sessionCallback onCreated notifyResult i:" + sessionId);
        }

        @Override
        public void onFinished(int sessionId, boolean result) {
            Log.d("WKES:PackageInstaller", "sessionCallback onFinished notifyResult i:" + sessionId + " result:" + result);
            onSessionFinished(sessionId, result);
        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            Log.d("WKES:PackageInstaller", "sessionCallback onProgressChanged notifyResult i:" + sessionId + " v:" + progress);
        }
    };

    /**
    * Executes on session finished.
    * @param sessionId - session id
    * @param result - session result
    */
    public static void onSessionFinished(int sessionId, boolean result) {
        notifySessionResult(sessionId, result);
    }

    /**
     * Returns 0 when the session could be opened and 1 otherwise. The value does not show whether
     * commit itself succeeded; the final outcome arrives later through sessionListener.onFinished.
     */
    public static int commitSession(int sessionId, Context context, final PackageInstaller packageInstaller) {
        Log.d("WKES:PackageInstaller", "commitSession sessionId:" + sessionId);

        boolean success = false;
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            Log.d("WKES:PackageInstaller", "commitSession openSession done");
            success = true;
        } catch (IOException e) {
            Log.e("WKES:PackageInstaller", "commitSession openSession failed IOException:" + e);
        } catch (Exception e) {
            Log.e("WKES:PackageInstaller", "commitSession openSession failed Exception:" + e);
        } catch (Error e) {
            Log.e("WKES:PackageInstaller", "commitSession openSession failed Error:" + e);
        }
        try {
            Intent intent = new Intent(context, SessionInstaller.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, intent, 0);

            // When openSession failed, session is null and commit is skipped. The caller then sees
            // 1 and reports failure.
            if (session != null && pendingIntent != null) {
                session.commit(pendingIntent.getIntentSender());
                Log.d("WKES:PackageInstaller", "commitSession session.commit done");
            }
        } finally {
            // Closing releases this process's handle only. A committed session continues in the
            // system.
            if (session != null) {
                session.close();
            }
        }
        // The 0/1 convention matches writeSession, so installPackage can treat any nonzero value
        // as failure.
        return success ? 0 : 1;
    }


    public static int createSession(final PackageInstaller packageInstaller) {
        Log.d("WKES:PackageInstaller", "createSession start");

        // MODE_FULL_INSTALL asks for a complete package, not a split added to an installed app.
        // INTERNAL_ONLY keeps the install on internal storage.
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);

        try {
            // installFlags is not public on SessionParams, so reflection reads and rewrites it. If
            // the field is missing or access is denied, the stack trace is printed and the session
            // is created without the extra bit.
            Field field = params.getClass().getDeclaredField("installFlags");
            field.setAccessible(true);
            try {
                int flags = field.getInt(params);
                flags |= 0x01000000; //PackageManager.INSTALL_BYPASS_LOW_TARGET_SDK_BLOCK
                field.setInt(params, flags);

                Log.d("WKES:PackageInstaller", "installFlags" + flags);
            } catch (IllegalAccessException exception) {
                exception.printStackTrace();
            }
        } catch (NoSuchFieldException exception) {
            exception.printStackTrace();
        }

        // -1 marks failure to installPackage, which then skips write and commit.
        int sessionId = -1;

        try {
            sessionId = packageInstaller.createSession(params);
        } catch (IOException e) {
            Log.e("WKES:PackageInstaller", "createSession failed IOException:" + e);
        } catch (Exception e) {
            Log.e("WKES:PackageInstaller", "createSession failed Exception:" + e);
        } catch (Error e) {
            Log.e("WKES:PackageInstaller", "createSession failed Error:" + e);
        }

        Log.d("WKES:PackageInstaller", "createSession sessionId:" + sessionId);
        // Unregistering before registering keeps the shared listener from being added twice across
        // repeated installs, which could report one session more than once. Its Handler runs the
        // callbacks on the main thread. It is registered even when creation failed.
        packageInstaller.unregisterSessionCallback(sessionListener);
        packageInstaller.registerSessionCallback(sessionListener, new Handler(Looper.getMainLooper()));
        return sessionId;
    }

    /**
    * Installs package.
    * @param context - context
    * @param path - path to apk file
    * @param callback - result callback
    */
    public static void installPackage(final Context context, final String path, InstallCallback callback) {
        Log.d("WKES:PackageInstaller", "install apk path:" + path);

        final PackageManager packageManager = context.getPackageManager();
        final PackageInstaller packageInstaller = packageManager.getPackageInstaller();

        final int sessionId = createSession(packageInstaller);

        // The callback is stored before writing so that any early failure can go through
        // notifySessionResult like a late system result.
        if (sessionId != -1) {
            if (callback != null) {
                callbacksBySession.put(String.valueOf(sessionId), callback);
            }

            // A failed write still goes on to commit. notifySessionResult has already removed the
            // callback by then, so later failure or finish notices for this id find nothing and
            // fire nothing.
            if (writeSession(sessionId, path, packageInstaller) != 0) {
                notifySessionResult(sessionId, false);
            }

            if (commitSession(sessionId, context, packageInstaller) != 0) {
                notifySessionResult(sessionId, false);
            }
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
    * Removes installed package
    * @param context - context
    * @param packageName - package to uninstall
    * @param callback - operation result
    */
    public static void uninstallPackage(final Context context, String packageName, InstallCallback callback) {
        Log.d("WKES:PackageInstaller", "start to remove package:" + packageName);

        // Process id, thread id and the current time make the action unique to this call. The
        // receiver then matches only this uninstall's result broadcast.
        String action = String.format(Locale.ENGLISH, "%s-%d-%d-%d", "ACTION_UNINSTALL", Process.myPid(), Process.myTid(), System.currentTimeMillis());

        if (callback != null) {
            callbacksBySession.put(packageName, callback);
        }

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                // Broadcasts without a package name are ignored, but the receiver is still
                // unregistered below.
                if (packageName != null && !packageName.isEmpty()) {
                    InstallCallback callback = getCallbacksBySession().get(packageName);
                    if (callback != null) {
                        // A missing status defaults to STATUS_FAILURE, so only an explicit
                        // STATUS_SUCCESS reports true.
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        boolean result = status == PackageInstaller.STATUS_SUCCESS;
                        callback.onResult(result);
                        getCallbacksBySession().remove(packageName);
                    }
                }

                // The receiver removes itself after the first broadcast it gets, whatever that
                // broadcast contains, so each call handles at most one result.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(action));

        Intent intent = new Intent(action);
        // setPackage limits the result intent to this app, the same app whose receiver listens for
        // the action.
        intent.setPackage(context.getPackageName());

        // FLAG_ONE_SHOT allows the installer to send the intent only once, matching the receiver's
        // single use.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        context.getPackageManager().getPackageInstaller().uninstall(packageName, pendingIntent.getIntentSender());
    }

    /**
    * Executes session callback.
    *
    * @param sessionId - session id
    * @param success - session result
    */
    public static void notifySessionResult(int sessionId, boolean success) {
        // Keys are decimal strings: session 42 is looked up as "42", the form installPackage
        // stored.
        String _sessionId = String.valueOf(sessionId);

        InstallCallback callback = callbacksBySession.get(_sessionId);
        if (callback != null) {
            callback.onResult(success);
            // Removal makes this fire at most once per session. A second call for the same id does
            // nothing.
            callbacksBySession.remove(_sessionId);
        }
    }

    public static int writeSession(int sessionId, String path, PackageInstaller packageInstaller) {
        boolean success = false;

        Log.d("WKES:PackageInstaller", "writeSession sessionId:" + sessionId + " path:" + path);

        // -1 stays when path is not a regular file. openWrite takes -1 as an unknown length, and
        // the FileInputStream below then fails, which reports 1.
        long sizeBytes = -1;

        final File file = new File(path);
        if (file.isFile()) {
            sizeBytes = file.length();
        }
        file.setExecutable(true);
        file.setReadable(true);

        Log.d("WKES:PackageInstaller", "writeSession sizeBytes:" + sizeBytes);

        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            session = packageInstaller.openSession(sessionId);
            in = new FileInputStream(path);
            // The name "Name" labels the single APK inside the session. Offset 0 writes from its
            // start.
            out = session.openWrite("Name", 0, sizeBytes);

            // The copy uses a 64 KiB buffer. A 150 KiB APK takes three reads of 64, 64 and 22 KiB,
            // and the fourth read returns -1 to end the loop.
            byte[] buffer = new byte[64 * 1024];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to disk before the stream is closed and the session
            // is later committed.
            session.fsync(out);

            Log.d("WKES:PackageInstaller", "writeSession fsync done");

            success = true;
        } catch (IOException e) {
            Log.e("WKES:PackageInstaller", "writeSession failed IOException:" + e);
        } catch (Exception e) {
            Log.e("WKES:PackageInstaller", "writeSession failed Exception:" + e);
        } catch (Error e) {
            Log.e("WKES:PackageInstaller", "writeSession failed Error:" + e);
        } finally {
            // All three closes are in one try, so an exception while closing out skips closing in
            // and session. A close failure is only logged and does not change the returned value.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (IOException e) {
                Log.e("WKES:PackageInstaller", "writeSession finally failed IOException:" + e);
            } catch (Exception e) {
                Log.e("WKES:PackageInstaller", "writeSession finally failed Exception:" + e);
            } catch (Error e) {
                Log.e("WKES:PackageInstaller", "writeSession finally failed Error:" + e);
            }
        }
        return success ? 0 : 1;
    }
}
