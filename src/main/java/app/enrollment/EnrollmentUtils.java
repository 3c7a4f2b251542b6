/*
 * Reads and writes bulk enrollment flags in the private "BulkEnrollment" shared preferences file:
 * whether bulk processing is in progress, whether the enrollment check is still required, and the
 * enrolled profile id. Writes use commit, so they are synchronous and return whether the value was
 * stored.
 */
package app.enrollment;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger;

public class EnrollmentUtils {

    public static boolean isBulkProcessing(Context mContext) {

        SharedPreferences preferences = mContext.getSharedPreferences("BulkEnrollment", Context.MODE_PRIVATE);
        boolean result = preferences.getBoolean("BulkProcessing", false);
        return result;
    }

    public static boolean bulkProcessing;
    public static boolean errorLogAgreed;

    /**
     * Wraps getEnrolledProfileId so that any Throwable, errors included, is logged and turned into
     * a null result. Callers must therefore treat null both as nothing stored and as a failed
     * read.
     */
    public static String getEnrolledProfileIdSafe(Context context) {
        String profileId = null;
        try {
            profileId = getEnrolledProfileId(context);
        }
        catch (Throwable t) {
            Logger.debug("WKES:EnrollmentUtils", "Failed to read from EFS : " + t.getMessage());
            Logger.debug("WKES:EnrollmentUtils", "read profile ID from the shared preference");
        }
        return profileId;
    }

    public static String getEnrolledProfileId(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("BulkEnrollment", Context.MODE_PRIVATE);
        String result = preferences.getString("enrolledProfileId", null);
        return result;
    }

    /**
     * Defaults to true, so an install with no stored value is treated as still needing the check.
     */
    public static boolean isCheckRequired(Context mContext) {

        SharedPreferences preferences = mContext.getSharedPreferences("BulkEnrollment", Context.MODE_PRIVATE);
        boolean result = preferences.getBoolean("checkRequired", true);
        return result;
    }

    /**
     * Stores the inverse of checkDone under "checkRequired": after setCheckDone(ctx, true),
     * isCheckRequired returns false.
     */
    public static boolean setCheckDone(Context mContext, boolean checkDone) {

        Logger.debug("WKES:EnrollmentUtils", "setBulkEnrollmentCheckDone : " + checkDone);

        SharedPreferences preferences = mContext.getSharedPreferences("BulkEnrollment", Context.MODE_PRIVATE);
        boolean result = preferences.edit().putBoolean("checkRequired", !checkDone).commit();
        return result;
    }

    public static boolean setBulkProcessing(Context mContext, boolean progressing) {

        Logger.debug("WKES:EnrollmentUtils", "set bulk enroll in progress: " + progressing);

        SharedPreferences preferences = mContext.getSharedPreferences("BulkEnrollment", Context.MODE_PRIVATE);
        // isBulkProcessing reads this key and returns false when it was never written.
        boolean result = preferences.edit().putBoolean("BulkProcessing", progressing).commit();
        return result;
    }

}
