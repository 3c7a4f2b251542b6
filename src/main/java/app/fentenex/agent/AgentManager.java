/*
 * Uninstalls the fixed set of agent packages that no stored profile uses any more. The static
 * initializer builds five package names by appending "one" through "five" to a common prefix, kept
 * in insertion order. cleanUnusedPackages checks each installed package with ProfileStorage and
 * posts message 1 for every one that no profile uses. AgentMessageHandler then uninstalls the
 * package synchronously through SessionInstaller and re-posts the message until the package is
 * gone. compareSignatures is a separate helper that compares two signature arrays as sets.
 */
package app.fentenex.agent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.knox.wkes.core.ProfileStorage;

import app.fentenex.context.ContextHolder;
import app.install.SessionInstaller;
import app.logging.DeviceUtils;
import app.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AgentManager {

    private static final String TAG = "WKES:AgentManager";

    /**
     * Created lazily by the synchronized getInstance, so at most one instance exists.
     */
    public static AgentManager gAgentMgr = null;
    /**
     * LinkedHashMap keeps insertion order, so cleanup visits the packages from "one" to "five" in
     * that order.
     */
    public static Map<String,String> packageNames = new LinkedHashMap<String,String>();
    public static Map<Integer,String> numberNames = new LinkedHashMap<Integer,String>();

    /**
     * Handler's no-argument constructor binds to the constructing thread's Looper and throws if
     * that thread has none. The first getInstance call must therefore come from a Looper thread,
     * and uninstall work runs on that thread.
     */
    public Handler handler = new AgentMessageHandler();

    static {
        numberNames.put(1, "one");
        numberNames.put(2, "two");
        numberNames.put(3, "three");
        numberNames.put(4, "four");
        numberNames.put(5, "five");

        for(String tagName : numberNames.values()) {
            String packageName = "com.samsung.android.knox.wkes.agent." + tagName;
            packageNames.put(packageName, tagName);
        }
    }

    public static synchronized AgentManager getInstance() {
        if (gAgentMgr == null) {
            gAgentMgr = new AgentManager();
        }
        return gAgentMgr;
    }

    /**
     * Returns false when either array is null or the lengths differ, and true when both are empty.
     * Otherwise it compares the arrays as sets, so order and duplicates are ignored: [A, A, B]
     * against [A, B, B] has equal lengths and equal sets {A, B}, so it returns true.
     */
    public boolean compareSignatures(Signature[] s1, Signature[] s2) {
        Logger.debug(TAG, "@baseCompareSignatures");
        String message = "";
        if(s1 == null || s2 == null) {
            message = "@baseCompareSignatures - One of the lists is null";
        } else if(s1.length == 0 && s2.length == 0) {
            message = "@baseCompareSignatures - Both are empty array";
            Logger.debug(TAG, message);
            return true;
        } else if(s1.length != s2.length) {
            message = "@baseCompareSignatures - Different length!";
        } else {
            Set<Signature> set1 = new HashSet<Signature>();
            Set<Signature> set2 = new HashSet<Signature>();
            Collections.addAll(set1, s1);
            Collections.addAll(set2, s2);

            if(set1.equals(set2)) {
                message = "@baseCompareSignatures - true";
                Logger.debug(TAG, message);
                return true;
            } else {
                message = "@baseCompareSignatures - false";
            }
        }
        Logger.debug(TAG, message);
        return false;
    }

    /**
     * Packages that are not installed are skipped. Each installed package with no remaining
     * profile is handed to the handler as message 1, with the package name as the message object.
     */
    public synchronized void cleanUnusedPackages() {
        Context context = ContextHolder.getAppContext();

        for (String packageName : packageNames.keySet()) {
            Logger.debug(TAG, "Package : " + packageName);
            ApplicationInfo appInfo = DeviceUtils.getApplicationInfo(context, packageName);

            if(appInfo != null) {
                Logger.debug(TAG, "Package Uid : " + appInfo.uid);

                // installed agent without any profile left is uninstalled
                if(ProfileStorage.getProfilesByAgent(context, packageName).isEmpty()) {
                    Logger.debug(TAG, "Cleanup : " + packageName);
                    handler.sendMessage(handler.obtainMessage(1, packageName));
                }
            }
        }
    }

    public static class AgentMessageHandler extends Handler {
        /**
         * Blocks the handler thread until the waiter reports finished. Interrupts are swallowed
         * and the wait is resumed, and the uninstall outcome is returned as a boolean.
         */
        public boolean deletePackage(Context context, String packageName) {
            Logger.debug(TAG, "deletePackage");
            SessionInstaller.ResultWaiter resultWaiter = new SessionInstaller().new ResultWaiter();
            SessionInstaller.uninstallPackage(context, packageName, resultWaiter);

            synchronized (resultWaiter) {
                // The loop re-checks finished after every wakeup, so a spurious wakeup or an
                // interrupt simply waits again.
                while(!resultWaiter.finished) {
                    try {
                        resultWaiter.wait();
                    } catch(InterruptedException e) {

                    }
                }
            }
            return resultWaiter.result;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "Msg Id : " + msg.what);

            // Message ids other than 1 are ignored.
            switch (msg.what) {
                // Each message re-posts itself every 2000 ms while the package is still installed.
                // The chain ends only when getApplicationInfo returns null.
                case 1:
                    Context context = ContextHolder.getAppContext();
                    String packageName = (String)msg.obj;
                    ApplicationInfo appInfo = DeviceUtils.getApplicationInfo(context, packageName);

                    if(appInfo != null) {
                        Logger.debug(TAG, "Uninstall " + packageName);
                        deletePackage(context, packageName);
                        // check again until the package is gone
                        sendMessageDelayed(obtainMessage(1, packageName), 2 * 1000);
                    } else {
                        Logger.debug(TAG, "Clean Up Complete");
                    }
                    break;
            }
        }
    }
}
