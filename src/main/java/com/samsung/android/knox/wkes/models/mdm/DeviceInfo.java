/*
 * Gathers facts about the device's identity and environment, and derives a stable, short device
 * id. getDefaultDeviceInfo fills a new instance from system properties, TelephonyManager, the
 * default Locale and the build serial, and calls getConsistentDeviceId for deviceId. That id comes
 * from choosing a source and a one-digit prefix, then hashing the source with SHA-256 through
 * toUtf8, encode and getHexString.
 */
package com.samsung.android.knox.wkes.models.mdm;

import android.content.Context;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;

import app.logging.DeviceUtils;
import app.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

public class DeviceInfo {
    public static final String PLATFORM_VER_SYS_PROP_KEY = "ro.build.version.release";
    public static final String TAG = "WKES:DeviceInfo";
    public static final String UNKNOWN = "unknown";
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public String androidOsVersion;
    public String deviceId;
    public String deviceSerialNumber;
    public String deviceUserId;
    public String knoxSdkVersion;
    public String locale;
    public List<String> meiList;
    public String meidNumber;
    public String modelNumber;
    public String phoneNumber;
    public String pushId;

    /**
     * Returns null for null text. Otherwise it copies exactly limit() bytes, because the encoder's
     * buffer can be larger than its content and reading past the limit would add stray bytes.
     */
    public static byte[] encode(Charset charset, String text) {
        if (text == null) {
            return null;
        }
        ByteBuffer buffer = charset.encode(CharBuffer.wrap(text));
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Any failure in the try block sends control to the catch block, which uses the serial number
     * with prefix 4. That includes the deliberately thrown cases of a missing TelephonyManager or
     * a null id. The result is "SEC", the prefix digit and 12 hex characters, 16 characters in
     * all.
     */
    public static String getConsistentDeviceId(Context context) {
        String deviceId;
        // Prefix code: 1 = IMEI, 2 = other id, 3 = MEID, 4 = serial number fallback
        int i;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                Logger.debug(TAG, "TelephonyManager is null so get SerialNo.");
                throw new Exception();
            }
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) {
                Logger.debug(TAG, "IMEI is null so get SerialNo.");
                throw new Exception();
            }
            // Phone type 1 always gives prefix 1. For type 2, only length decides: 14 gives 3,
            // anything else gives 2. Other types also go by length: 15 gives 1, 14 gives 3,
            // anything else gives 2, so length 16 gives 2.
            switch (telephonyManager.getPhoneType()) {
                case 1:
                    i = 1;
                    break;
                case 2:
                    if (deviceId.length() == 14) {
                        i = 3;
                        break;
                    } else {
                        i = 2;
                        break;
                    }
                default:
                    if (deviceId.length() == 15) {
                        i = 1;
                        break;
                    } else if (deviceId.length() == 14) {
                        i = 3;
                        break;
                    } else {
                        i = 2;
                        break;
                    }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception in getConsistentDeviceId");
            e.printStackTrace();
            i = 4;
            deviceId = getSerialNo();
        }
        String smallHashForDeviceId = getSmallHashForDeviceId(deviceId);
        Logger.trace(TAG, "return unique deviceID : SEC" + i + smallHashForDeviceId);
        return "SEC" + i + smallHashForDeviceId;
    }

    /**
     * Builds a fresh snapshot on each call. meidNumber first holds the raw telephony id and is
     * blanked to "" when DeviceUtils.isValidImei rejects it or it is empty. deviceUserId and
     * phoneNumber are set to empty strings, while pushId and meiList stay null.
     */
    public static DeviceInfo getDefaultDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.androidOsVersion = SemSystemProperties.get(PLATFORM_VER_SYS_PROP_KEY, UNKNOWN);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceInfo.meidNumber = telephonyManager.getDeviceId();
        deviceInfo.deviceId = getConsistentDeviceId(context);
        if (!DeviceUtils.isValidImei(deviceInfo.meidNumber) || deviceInfo.meidNumber.isEmpty()) {
            deviceInfo.meidNumber = "";
        }
        deviceInfo.knoxSdkVersion = DeviceUtils.getKnoxSuffix();
        // Joins language and country with an underscore, for example "en_US"; a locale with no
        // country gives a result ending in "_".
        deviceInfo.locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // getISO3Country throws MissingResourceException when the country has no three-letter
        // code, so this log line is guarded; a failure loses only the message.
        try {
            Logger.debug(TAG, Locale.getDefault().getISO3Country() + "==" + Locale.getDefault().getCountry() + "==" + telephonyManager.getSimCountryIso());
        } catch (MissingResourceException e) {
            Logger.error(TAG, "MissingResourceException : " + e.getMessage());
        }
        deviceInfo.modelNumber = SemSystemProperties.get("ro.product.model", "N/A");
        deviceInfo.deviceUserId = "";
        deviceInfo.phoneNumber = "";
        deviceInfo.deviceSerialNumber = getSerialNo();
        return deviceInfo;
    }

    /**
     * Formats only the first six bytes, each as two hex digits, then uppercases them into 12
     * characters; the input must hold at least six bytes. Masking with 255 keeps negative bytes in
     * 00 to FF, so byte -1 becomes "FF".
     */
    public static String getHexString(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            stringBuffer.append(String.format("%02x", Integer.valueOf(bytes[i] & 255)));
        }
        return stringBuffer.toString().toUpperCase();
    }

    public static String getSerialNo() {
        return Build.getSerial();
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and keeps the first six of its 32 digest bytes.
     * Null text feeds nothing to the digest rather than failing, and the method returns null only
     * if SHA-256 is unavailable.
     */
    public static String getSmallHashForDeviceId(String text) {
        Logger.debug(TAG, "myUserId : " + 0);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] utf8 = toUtf8(text);
            if (utf8 != null) {
                digest.update(utf8);
            }
            return getHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static byte[] toUtf8(String text) {
        return encode(UTF_8, text);
    }

    public String getAndroidOsVersion() {
        return this.androidOsVersion;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceSerialNumber() {
        return this.deviceSerialNumber;
    }

    public String getDeviceUserId() {
        return this.deviceUserId;
    }

    public String getKnoxSdkVersion() {
        return this.knoxSdkVersion;
    }

    public String getLocale() {
        return this.locale;
    }

    public List<String> getMeiList() {
        return this.meiList;
    }

    public String getMeidNumber() {
        return this.meidNumber;
    }

    public String getModelNumber() {
        return this.modelNumber;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getPushId() {
        return this.pushId;
    }

    public void printDeviceInfo() {
        Logger.trace(TAG, "deviceinfo " + this.androidOsVersion + ":" + this.meidNumber + ":" + this.phoneNumber + ":" + this.locale);
    }

    public void setAndroidOsVersion(String androidOsVersion) {
        this.androidOsVersion = androidOsVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public void setDeviceUserId(String deviceUserId) {
        this.deviceUserId = deviceUserId;
    }

    public void setKnoxSdkVersion(String knoxSdkVersion) {
        this.knoxSdkVersion = knoxSdkVersion;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMeiList(List<String> meiList) {
        this.meiList = meiList;
    }

    public void setMeidNumber(String meidNumber) {
        this.meidNumber = meidNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
