/*
 * Stand-in for the vendor framework class android.os.SemSystemProperties, which no registry
 * serves. It hands on to android.os.SystemProperties, so a run sets device properties there.
 */
package android.os;

public class SemSystemProperties {
    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
