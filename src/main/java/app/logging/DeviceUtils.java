/*
 * Static helpers that read device and app facts: the build type, model, locale and Knox suffixes,
 * installed packages and their version names, IMEI and MEID lists read per SIM slot from
 * TelephonyManager, operator codes, and whether the active network uses a Wi-Fi, Ethernet or
 * cellular transport. No method keeps state; each call reads system services or system properties
 * afresh. Device IDs are checked by isValidImei and, when asked, hashed by hashSha256 before they
 * are collected, and the list methods return null instead of an empty list. Package lookup
 * failures are logged through Logger and turned into null, an empty string or false.
 */
package app.logging;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DeviceUtils
{
    /**
     * Writes only when the current state differs, so a component still at the default state is
     * set explicitly. DONT_KILL_APP avoids killing the app.
     */
    public static void setComponentEnabled(Context context, boolean enabled, Class componentClass) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, componentClass);
        int state = packageManager.getComponentEnabledSetting(componentName);
        Logger.info("WKES:Utils", "State = " + state);
        if (enabled) {
            if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } else if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    public static void clearCacheFiles(Context context) {
        Logger.info("WKES:Utils", "Clear cache files");
        if (context.getCacheDir() != null) {
            // listFiles gives null when the cache directory can't be read, and then nothing is
            // deleted. Only direct entries are removed: File.delete removes files and empty
            // directories only, so a subdirectory with content stays. Each delete result is
            // ignored, so a failed delete is silent.
            File[] files = context.getCacheDir().listFiles();
            if (files != null) {
                int n = files.length;
                for (int i = 0; i < n; ++i) {
                    files[i].delete();
                }
            }
        }
    }

    // No Knox version is resolved; -1 means none.
    public static int getKnoxVersionCode() {
        return -1;
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        if (packageName != null) {
            try {
                // MATCH_UNINSTALLED_PACKAGES also finds uninstalled packages that kept their data.
                // A null or unknown name gives null.
                return context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            }
            catch (PackageManager.NameNotFoundException e) {
                Logger.error("WKES:Utils", "Exception = " + e);
            }
        }
        return null;
    }

    public static String getBuildTypeSuffix(Context context) {
        // A null property or "user" gives no suffix. Any other value is appended after an
        // underscore, for example "eng" gives "_eng" and "userdebug" gives "_userdebug".
        String buildType = SemSystemProperties.get("ro.build.type");
        Logger.debug("WKES:Utils", "Build type =" + buildType);
        if (buildType != null) {
            if (buildType.equals("user")) {
                return "";
            }
            return "_" + buildType;
        }
        return "";
    }

    public static String hashSha256(Context context, String value) {
        if (value != null) {
            try {
                // Every Java platform must provide SHA-256. Any exception, from either catch,
                // makes the method return null.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset, which is UTF-8 on Android, so equal
                // strings always give equal hashes.
                digest.update(value.getBytes());
                // The 32-byte digest becomes one 44-character line.
                String hashed = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                Logger.trace("WKES:Utils", "hashed imei: " + hashed);
                return hashed;
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static List<String> getImeiList(Context context, boolean hash) {
        String deviceId = null;
        String deviceId1 = null;
        ArrayList<String> arrayList = new ArrayList<String>();
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 0 is read before slot 1. An ID that fails isValidImei leaves its entry null, so it
        // is not added to the list.
        try {
            String slot0 = telephonyManager.getDeviceId(0);
            if (DeviceUtils.isValidImei(slot0)) {
                deviceId = hash ? DeviceUtils.hashSha256(context, slot0) : slot0;
            }
            String slot1 = telephonyManager.getDeviceId(1);
            if (DeviceUtils.isValidImei(slot1)) {
                deviceId1 = hash ? DeviceUtils.hashSha256(context, slot1) : slot1;
            }
        }
        catch (Throwable throwable) {
            // A Throwable from either slot call drops both slot results, including a slot 0 value
            // already read, and falls back to the single-SIM getDeviceId. An invalid fallback
            // becomes the empty string, which is still added (hashed if asked), so this path gives
            // a one-element list rather than null.
            String fallback = telephonyManager.getDeviceId();
            fallback = !DeviceUtils.isValidImei(fallback) || fallback.isEmpty() ? "" : fallback;
            deviceId = hash ? DeviceUtils.hashSha256(context, fallback) : fallback;
            Logger.error("WKES:Utils", "failed to call  getImei(SIMSLOT)" + throwable.getMessage());
            deviceId1 = null;
        }
        if (deviceId != null) {
            arrayList.add(deviceId);
        }
        if (deviceId1 != null) {
            arrayList.add(deviceId1);
        }
        // Callers must check for null, since no valid slot ID means null, not an empty list.
        if (arrayList.size() == 0) {
            Logger.trace("WKES:Utils", "IMEI list is null");
            return null;
        }
        return arrayList;
    }

    public static String getKnoxSuffix() {
        int n = DeviceUtils.getKnoxVersionCode();
        // getKnoxVersionCode returns -1 here, so the result is " KNOX-NONE"; a version of 3 would
        // give " KNOX-3". The leading space lets getUserAgent append the suffix right after the
        // model.
        if (n == -1) {
            return " KNOX-NONE";
        }
        return " KNOX-" + n;
    }

    public static List<String> getMeidList(Context context, boolean hash) {
        ArrayList<String> arrayList = new ArrayList<String>();
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 2 is TelephonyManager.PHONE_TYPE_CDMA. On any other type nothing is read and
        // the method returns null.
        if (telephonyManager.getPhoneType() == 2) {
            String deviceId = null;
            String deviceId1 = null;
            Logger.debug("WKES:Utils", "CDMA phone");
            try {
                String slot0 = telephonyManager.getDeviceId(0);
                if (DeviceUtils.isValidImei(slot0)) {
                    deviceId = hash ? DeviceUtils.hashSha256(context, slot0) : slot0;
                }
                String slot1 = telephonyManager.getDeviceId(1);
                if (DeviceUtils.isValidImei(slot1)) {
                    deviceId1 = hash ? DeviceUtils.hashSha256(context, slot1) : slot1;
                }
            }
            catch (Throwable throwable) {
                // Unlike getImeiList there is no fallback here: a slot 0 value read before slot 1
                // threw is kept.
                Logger.error("WKES:Utils", "method not found");
            }
            if (deviceId != null) {
                arrayList.add(deviceId);
            }
            if (deviceId1 != null) {
                arrayList.add(deviceId1);
            }
        }
        if (arrayList.size() == 0) {
            Logger.trace("WKES:Utils", "MEID list is null");
            return null;
        }
        return arrayList;
    }

    public static String getOperatorCode(Context context) {
        String code = DeviceUtils.getSimOperatorCode(context);
        // getSimOperatorCode never returns null, so isEmpty can't throw. An empty SIM code falls
        // back to the network code, which can also be empty.
        if (code.isEmpty()) {
            return DeviceUtils.getNetworkOperatorCode(context);
        }
        return code;
    }

    public static String getNetworkOperatorCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String operator = telephonyManager.getNetworkOperator();
            // Keeps the first three characters, for example "12345" gives "123". A string of three
            // characters or fewer gives "".
            if (operator != null && operator.length() > 3) {
                return operator.substring(0, 3);
            }
        }
        return "";
    }

    public static String getAppVersionName(Context context, String packageName) {
        try {
            // An unknown package gives "".
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error("WKES:Utils", "Exception = " + e);
            return "";
        }
    }

    public static String getSimOperatorCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String operator = telephonyManager.getSimOperator();
            if (operator != null && operator.length() > 3) {
                return operator.substring(0, 3);
            }
        }
        return "";
    }

    public static String getUserAgent(Context context) {
        StringBuilder stringBuilder = new StringBuilder("UMC/");
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            stringBuilder.append(versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error("WKES:Utils", "Exception = " + e);
        }
        // For example, version "2.1" gives "UMC/2.1 (SM-X) KNOX-NONE en_US". A missing model
        // property shows "NA", and a package lookup failure leaves "UMC/" directly before " (". A
        // null versionName is appended as "null".
        stringBuilder.append(" (").append(SemSystemProperties.get("ro.product.model", "NA")).append(")").append(DeviceUtils.getKnoxSuffix());
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        stringBuilder.append(' ').append(locale);
        return stringBuilder.toString();
    }

    public static boolean isChinaCountry() {
        // A missing property reads as "" and gives false; the match ignores case.
        return "China".equalsIgnoreCase(SemSystemProperties.get("ro.csc.country_code", ""));
    }

    public static boolean isEngBuild() {
        return "eng".equals(Build.TYPE);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.debug("WKES:Utils", "package not found: " + packageName);
            return false;
        }
    }

    public static boolean isValidImei(String imei) {
        // Invalid means null, shorter than 14 characters, or holding fourteen zeros in a row, so
        // an all-zero ID fails. Digits are not checked.
        if (!(imei == null || imei.length() < 14 || imei.contains("00000000000000"))) {
            return true;
        }
        return false;
    }

    public static boolean isVersionAbove(String version, String otherVersion) {
        // Dot-separated parts compare as numbers from the left, so "1.10" is above "1.9", and the
        // first unequal part decides. When all shared parts match, the one with more parts wins:
        // "1.2.0" is above "1.2", and equal strings give false. A non-numeric or empty part makes
        // parseInt throw NumberFormatException.
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        int n = parts.length < otherParts.length ? parts.length : otherParts.length;
        for (int i = 0; i < n; ++i) {
            int part = Integer.parseInt(parts[i]);
            int otherPart = Integer.parseInt(otherParts[i]);
            if (part > otherPart) {
                return true;
            }
            if (part >= otherPart) continue;
            return false;
        }
        return parts.length > otherParts.length;
    }

    public static boolean isVersionAtMost(String version, String otherVersion) {
        // Always the negation of isVersionAbove for the same arguments. For example, "1.9" against
        // "1.10" is true, equal strings are true, "1.2" against "1.2.0" is true and "1.2.0"
        // against "1.2" is false.
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        int n = parts.length < otherParts.length ? parts.length : otherParts.length;
        for (int i = 0; i < n; ++i) {
            int part = Integer.parseInt(parts[i]);
            int otherPart = Integer.parseInt(otherParts[i]);
            if (otherPart > part) {
                return true;
            }
            if (otherPart >= part) continue;
            return false;
        }
        return otherParts.length >= parts.length;
    }

    public static boolean hasDataConnection(Context context) {
        return DeviceUtils.checkDataConnection(context);
    }

    public static boolean checkDataConnection(Context context) {
        boolean wifi;
        boolean ethernet;
        boolean mobileData;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork returns null when there is no default network, so capabilities are read
        // only for a live network.
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
        if (networkCapabilities != null) {
            // Any other transport, or no active network or capabilities, counts as no connection.
            // Internet reachability is not checked.
            wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            ethernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            mobileData = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } else {
            mobileData = false;
            wifi = false;
            ethernet = false;
        }
        Logger.info("WKES:Utils", "isDataConnectionAvailable: wifi : " + wifi + " Ethernet : " + ethernet + " mobileData : " + mobileData);
        if (wifi || ethernet || mobileData) {
            return true;
        }
        return false;
    }
}
