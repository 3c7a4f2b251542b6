/*
 * Gathers device identifiers for server requests from Samsung system properties, the telephony
 * service and ServerUtils helpers. The country, sales-code, IMEI and MCC getters return null
 * rather than an empty value when nothing usable is found. The TelephonyManager is fetched lazily
 * from the stored Context and cached.
 */
package app.transfer;

import android.content.Context;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;

import app.logging.DeviceUtils;
import app.logging.Logger;

public class DeviceInfoCollector
{
    public Context context = null;
    public TelephonyManager telephonyManager = null;

    public DeviceInfoCollector(Context context)
    {
        this.context = context;
    }

    public String getCountryIso()
    {
        // The empty default makes a missing property read as empty, and the method then reports it
        // as null.
        String countryISO_code = SemSystemProperties.get("ro.csc.countryiso_code", "");

        if (countryISO_code != null && countryISO_code.length() != 0)
        {
            return countryISO_code;
        }
        Logger.error("WKES:DeviceInfoCollector", "Failed to get the CISO");
        return null;
    }

    public String getSerialNumber()
    {
        // The generated nonce is returned whenever it is non-null; ro.serial is read only as a
        // fallback.
        String uuid = ServerUtils.generateNonce();
        if (uuid == null)
            return System.getProperty("ro.serial");
        else
            return uuid;
    }

    public String getImei()
    {
        String imei = getTelephonyManager().getDeviceId();
        // A null, empty or "0" id, or one failing isValidImei, yields null; a valid one is
        // returned only as its SHA-256 Base64 hash.
        if (imei != null && !imei.equalsIgnoreCase("0") && imei.length() != 0)
        {
            if (DeviceUtils.isValidImei(imei))
            {
                imei = ServerUtils.sha256Base64(imei);
                return imei;
            }
        }
        return null;
    }

    public String getMobileCountryCode()
    {
        String mcc = DeviceUtils.getOperatorCode(context);
        if (mcc.isEmpty())
            return null;
        else
            return mcc;
    }

    public String getSalesCode()
    {
        String salesCode = SemSystemProperties.get("ro.csc.sales_code", "");
        if (salesCode != null && salesCode.length() != 0)
        {
            return salesCode;
        }
        Logger.error("WKES:DeviceInfoCollector", "Failed to get the SC");
        return null;
    }

    public final TelephonyManager getTelephonyManager()
    {
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager;
    }
}
