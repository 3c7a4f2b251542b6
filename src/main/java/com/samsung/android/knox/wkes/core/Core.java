/*
 * Application subclass whose static fields hold process-wide state: the current instance, plus the
 * program, email, MDM token and service type parsed from a launch URI, and a lazily created
 * BulkEnrollmentManager. onCreate publishes the instance, registers it with ContextHolder, adds a
 * logcat sink and sets the ServerUtils user agent. setLaunchParameters must run before
 * processLaunchParameters, which acts only when the parsed program is BULK_ENROLL in any case.
 * shutdown stops the guard service, clears the instance and exits the process one second later.
 */
package com.samsung.android.knox.wkes.core;

import android.app.Application;
import android.net.Uri;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.enrollment.BulkEnrollmentManager;
import com.samsung.android.knox.wkes.utilities.GuardService;

import app.fentenex.context.ContextHolder;
import app.enrollment.EnrollmentStarter;
import app.transfer.GslbManager;
import app.transfer.ServerUtils;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.logging.LogcatSink;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class maintains the app context, UI launcher information, and initialized
 * once the app is launched.
 */
public class Core extends Application {
    private static final String TAG = "WKES:Core";

    // Singleton instance
    public static Core instance;

    public static Object mdmToken;
    public static String program;
    public static String email;
    public static ServerConstants.SERVICE_TYPE serviceType;
    public static BulkEnrollmentManager bulkEnrollmentManager;

    /**
     * Get the singleton instance.
     */
    public static Core getInstance() {
        return Core.instance;
    }

    /**
     * Stops the guard service and exits the process.
     */
    public static void shutdown() {
        Logger.info(TAG, "shutdown");
        String dbgMsg;
        if (Core.instance == null) {
            dbgMsg = "already null do nothing";
        } else {

            GuardService.stopGuard(Core.instance);

            // Clearing the instance makes a second shutdown call take the null branch and only
            // log.
            Core.instance = null;

            final ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
            // exit the process after one second
            s.schedule(new Runnable() {
                @Override
                public void run() {
                    Logger.info(Core.TAG, "shutdown - system exit");
                    System.exit(0);
                }
            }, 1, TimeUnit.SECONDS);
            // Stops new submissions only; the delayed exit task still runs, because a scheduled
            // executor keeps pending delayed tasks after shutdown by default.
            s.shutdown();
            dbgMsg = "shutdown -- end";
        }

        Logger.info(TAG, dbgMsg);
    }

    public String getProgram() {
        return program;
    }

    public void processLaunchParameters() {
        Logger.debug(TAG, "processLaunchParameters");
        // Normalises the case, so "bulk_enroll" becomes "BULK_ENROLL" in the shared field.
        if ((program != null) && program.equalsIgnoreCase("BULK_ENROLL")) {
            program = "BULK_ENROLL";
            // Created on the first call and reused afterwards, so the manager is built with the
            // email known at that first call.
            if (bulkEnrollmentManager == null) {
                bulkEnrollmentManager = new BulkEnrollmentManager(instance, email, null);
            }
            EnrollmentStarter.withCallback(bulkEnrollmentManager)
                    .startBulkEnrollment(instance, BulkEnrollmentManager.getState());
        }
    }

    /**
     * To process the command string received during executing the service.
     */
    public void setLaunchParameters(final String launchParameters) {
        Logger.info(TAG, "setLaunchParameters : " + launchParameters);
        // Null or empty input leaves every static field unchanged.
        if (launchParameters != null && !launchParameters.isEmpty()) {
            final Uri content = Uri.parse(launchParameters);
            email = content.getQueryParameter("email");
            program = content.getQueryParameter("program");
            mdmToken = content.getQueryParameter("mdm_token");

            final String segUrl = content.getQueryParameter("seg_url");
            final String updtUrl = content.getQueryParameter("update_url");
            final String serviceTypeString = content.getQueryParameter("service_type");

            // "KG" in any case maps to AF; any other value, including null when the parameter is
            // missing, goes through myValue.
            if ("KG".equalsIgnoreCase(serviceTypeString)) {
                serviceType = ServerConstants.SERVICE_TYPE.AF;
            } else {
                serviceType = ServerConstants.SERVICE_TYPE
                        .myValue(serviceTypeString);
            }

            GslbManager
                    .storeUrl("segd-api", segUrl != null ? segUrl : "", Core.instance);
            GslbManager
                    .storeUrl("umc-cdn", updtUrl != null ? updtUrl : "", Core.instance);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance is non-null for everything after it, including the user
        // agent lookup below.
        Core.instance = this;

        ContextHolder.getInstance().setContext(Core.instance);

        Logger.addSink(new LogcatSink("UMC-Console-Logger"));
        Logger.info(Core.TAG, "onCreate(): ");
        // A failure here is only logged and leaves USER_AGENT unchanged, so startup continues.
        try {
            ServerUtils.USER_AGENT = DeviceUtils.getUserAgent(Core.getInstance());
            Logger.info(Core.TAG, "USER_AGENT : " + ServerUtils.USER_AGENT);
        } catch (Exception e) {
            Logger.error("Exception", e.getMessage());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.trace(TAG, "onTerminate()");
    }

}
