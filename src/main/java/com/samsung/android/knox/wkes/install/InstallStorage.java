/*
 * Saves a list of pending install records to a private app file using Java serialization: first a
 * count, then each record in list order. InstallAppInfo is the serializable record; it holds a
 * download source, a local file name, an operation code, retry limits and a state. unloadList is
 * static and synchronized on the class, so saves within the process run one after another, and
 * each save replaces the whole file.
 */
package com.samsung.android.knox.wkes.install;

import android.content.Context;

import app.logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class InstallStorage {

    private static final String FILE_NAME = "installOpt.dat";

    public static final class InstallAppInfo implements Serializable {

        /**
         * This value is fixed so that records written earlier still deserialize after compatible
         * changes to the class; changing it makes existing files unreadable.
         */
        public static final long serialVersionUID = 7863262235394607247L;
        public String downloadUrl;
        public String fileName;
        public int maxRetryCount;
        public int retryCount;
        public int operation;
        public int state;
        public String launchParam;

        /**
         * A new record always starts with retryCount and state at 0 and launchParam null; the
         * other fields copy the arguments.
         */
        public InstallAppInfo(String srcUrl, String locPath, int op, int maxRetry) {
            downloadUrl = null;
            fileName = null;
            launchParam = null;

            downloadUrl = srcUrl;
            fileName = locPath;
            maxRetryCount = maxRetry;
            retryCount = 0;
            operation = op;
            state = 0;
        }
    }


    /**
     * Returns true only when the count and every record were written and the object stream closed
     * without error. A null list returns false and leaves any existing file untouched.
     */
    public static synchronized boolean unloadList(Context context, List<InstallAppInfo> installAppInfoList) {
        Logger.debug("WKES:InstallStorage", "Enter unloadList");
        boolean result = false;
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        if (installAppInfoList == null) {
            Logger.debug("WKES:InstallStorage", "unloadList is null");
            return result;
        }
        try {
            // Without an append flag, this open replaces any existing file, so a failure later in
            // the try can leave a partial file behind.
            fileOutputStream = context.openFileOutput(FILE_NAME, context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);

            int nitems = installAppInfoList.size();
            Logger.debug("WKES:InstallStorage", "UnLoad List: nitems=" + nitems);
            // A reader must read this int first and then exactly that many objects, in the same
            // order.
            objectOutputStream.writeInt(nitems);

            for (InstallAppInfo temp : installAppInfoList) {
                objectOutputStream.writeObject(temp);
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream first pushes its buffered data into the file. A failure
            // while closing fails the save, and the file stream is still closed.
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.debug("WKES:InstallStorage", "UnLoad List: status "+ result );
        return result;
    }
}
