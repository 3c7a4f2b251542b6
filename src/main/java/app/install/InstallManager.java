/*
 * Downloads an APK into the app's files directory and installs it, tracking pending downloads in a
 * shared static queue that is persisted through InstallStorage. startInstall validates input, sets
 * the per-instance URL and file name, optionally enqueues the entry, creates a
 * ContentTransferManager with this object as listener, and starts the download. The transfer
 * callbacks drive the rest. onFailure counts retries against the queue entry or deletes the file.
 * onSuccess saves the ETag and Last-Modified headers for the package, calls the onComplete hook,
 * and installs on a background thread that blocks until the session installer reports a result.
 */
package app.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.samsung.android.knox.wkes.install.InstallStorage;
import com.samsung.android.knox.wkes.install.InstallStorage.InstallAppInfo;

import app.fentenex.context.ContextHolder;
import app.logging.Logger;
import app.transfer.ContentTransferManager;
import app.transfer.ContentTransferResponseInfo;
import app.transfer.TransferListener;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public abstract class InstallManager implements TransferListener {

    public static String TAG = "WKES:InstallManager";
    /**
     * Shared by all instances; every add or update is followed by writing the whole list to
     * InstallStorage.
     */
    public static List<InstallAppInfo> installQueue = new ArrayList<InstallAppInfo>();
    /**
     * Set by startInstall; it names the file under getFilesDir() that is used for download,
     * install and deletion.
     */
    public String fileName = null;
    public String downloadUrl = null;
    /**
     * onSuccess persists response headers only when this is non-null; nothing in this class
     * assigns it.
     */
    public String packageName = null;
    /**
     * Created anew on each startInstall call; downloadFile dereferences it, so it must run after
     * that assignment.
     */
    public ContentTransferManager downloader = null;

    /**
     * Returns false for a null entry or for a URL already queued, so each download URL appears at
     * most once.
     */
    public static boolean enqueue(InstallAppInfo appInfo) {

        if (installQueue == null) {
            installQueue = new ArrayList<>();
        }

        if (appInfo == null) return false;

        // Duplicates are found only by downloadUrl equality; retry counts and file names are not
        // compared.
        if (isQueued(appInfo.downloadUrl)) {
            Logger.debug(TAG, "url already in queue " + appInfo.downloadUrl);
            return false;
        }

        Logger.debug(TAG, "entry added in queue " + appInfo.downloadUrl);
        installQueue.add(appInfo);
        InstallStorage.unloadList(ContextHolder.getAppContext(), installQueue);
        return true;
    }


    /**
     * Linear scan that returns the first entry whose downloadUrl equals url; a null or empty url,
     * or an empty queue, yields null.
     */
    public static InstallAppInfo findInQueue(String url) {

        if (installQueue == null || installQueue.isEmpty() || url == null || url.isEmpty())
            return null;

        for (int i = 0; i < installQueue.size(); i++) {
            if (url.equals(installQueue.get(i).downloadUrl)) {
                return installQueue.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the trimmed string, or null when the input is null or only whitespace; for example "
     * a.apk " gives "a.apk" and "   " gives null.
     */
    public static String trimToNull(String target) {
        String trimmed = null;

        if (target != null) {
            try {
                String temp = target.trim();
                if (temp.length() > 0)
                    trimmed = temp;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return trimmed;
    }

    public static boolean isQueued(String url) {

        if (installQueue == null || installQueue.isEmpty() || url == null || url.isEmpty())
            return false;

        for (int i = 0; i < installQueue.size(); i++) {
            if (url.equals(installQueue.get(i).downloadUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies only retryCount and state onto the queued entry with the same URL and then persists
     * the queue; if no entry matches, nothing is stored. The entry's downloadUrl must be non-null
     * because it is the receiver of equals.
     */
    public static void updateQueueEntry(InstallAppInfo appInfo) {

        if (installQueue == null || installQueue.isEmpty() || appInfo == null) return;
        String url = appInfo.downloadUrl;
        for (int i = 0; i < installQueue.size(); i++) {
            if (url.equals(installQueue.get(i).downloadUrl)) {
                installQueue.get(i).retryCount = appInfo.retryCount;
                installQueue.get(i).state = appInfo.state;
                Logger.debug(TAG, "update " + installQueue.get(i).downloadUrl);
                InstallStorage.unloadList(ContextHolder.getAppContext(), installQueue);
                return;
            }
        }
    }

    @Override
    public void onProgress(long jobId, long bytesTransferred, long totalBytes) {

    }

    @Override
    public void onStart(long jobId) {

    }

    /**
     * This method counts retries but does not start one: while retryCount is below maxRetryCount,
     * the count is incremented, persisted, and the method returns. For example, with a maximum of
     * 3 the first three failures raise the count to 1, 2 and 3, and the fourth reaches cleanup.
     * Entries that are not in the queue go straight to cleanup.
     */
    @Override
    public void onFailure(ContentTransferResponseInfo responseInfo) {
        Logger.debug(TAG,"onFailure: ");
        InstallAppInfo appInfo = findInQueue(downloadUrl);
        if (appInfo != null && appInfo.retryCount < appInfo.maxRetryCount) {
            Logger.debug(TAG,"Download will retry for : " + (appInfo.maxRetryCount - appInfo.retryCount) + " times");
            appInfo.retryCount++;
            updateQueueEntry(appInfo);
            return;
        }

        Logger.debug(TAG,"No more retry. Informing operation failed ");

        // Map the transfer status to a cleanup reason
        int cleanupReason = -1;
        // Status -1001 maps to reason -4, 8801 passes through unchanged, and any other status uses
        // -1; every path ends in cleanupFile. responseInfo must be non-null here.
        if (responseInfo.status == -1001) {
            cleanupReason = -4;
        }
        else if (responseInfo.status == 8801) {
            cleanupReason = 8801;
            cleanupFile(cleanupReason);
            return;
        }

        cleanupFile(cleanupReason);
    }

    @Override
    public void onSuccess(ContentTransferResponseInfo responseInfo) {

        Logger.info(TAG, "onSuccess: apk successfully downloaded ");

        String eTag = null;
        String lastModified = null;

        /* Store headers if any extras are available */
        if (packageName != null && responseInfo != null && responseInfo.getExtras() != null) {
            eTag = responseInfo.extras.getString("ETag", "");
            lastModified = responseInfo.extras.getString("Last-Modified", "");
            String pref = "PKG_" + packageName;
            SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences(
                pref, Context.MODE_PRIVATE);
            preferences.edit().putString("mdmAgentUrl", downloadUrl).apply();
            preferences.edit().putString("lastModified", lastModified).apply();
            preferences.edit().putString("eTag", eTag).apply();
        }

        // onComplete runs before the install thread starts, so the hook sees the finished download
        // but not the install result.
        onComplete();
        startUpdate();
    }


    /**
     * Returns the package name read from the archive only if installation succeeded, else null. A
     * path that is null, blank, or not ending in ".apk" (compared case-insensitively) is rejected
     * without installing.
     */
    public final String installApplication(String apkPath) {

        String installedPackageName = null;
        boolean installed = false;
        Context mContext = ContextHolder.getAppContext();
        Logger.debug(TAG, "_installApplication:  apk path: " + apkPath);
        apkPath = trimToNull(apkPath);

        if (apkPath != null && apkPath.toLowerCase().endsWith(".apk")) {
            // If the archive cannot be parsed, the name stays null even when the install itself
            // succeeds.
            PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (pi != null){
                installedPackageName = pi.packageName;
                Logger.debug(TAG, "package name : "+pi.packageName);
            }
            installed = installWithPackageInstaller(apkPath);
            if (!installed) {
                installedPackageName = null;
            }
        } else {
            Logger.error(TAG, "_installApplication invalid Input");
        }

        return installedPackageName;
    }


    /**
     * Blocks the calling thread until the ResultWaiter reports finished. It waits on the waiter's
     * monitor, so the installer side must set finished and notify on that same object, or this
     * never returns. An interrupt is printed and the loop keeps waiting. Any exception while
     * starting the session yields false.
     */
    public final boolean installWithPackageInstaller(String absApkPath) {

        boolean installSuccess = false;

        SessionInstaller i = new SessionInstaller();
        // ResultWaiter is an inner class, so it is created through a SessionInstaller instance.
        SessionInstaller.ResultWaiter waiter = i.new ResultWaiter();

        try {
            SessionInstaller.installPackage(ContextHolder.getAppContext(),
                absApkPath, waiter);

            synchronized (waiter) {
                while (!waiter.finished) {
                    try {
                        Logger.debug(TAG,
                            "_installApplicationWithPackageInstaller:app install inprogress...");
                        waiter.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug(TAG, "_installApplicationWithPackageInstaller: " + waiter.result);
                installSuccess = waiter.result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return installSuccess;
    }

    /**
     * Any exception from start, including a malformed URL, leads to cleanupFile(-1). On a normal
     * return the transfer continues asynchronously and the listener callbacks decide the outcome.
     */
    public final void downloadFile() {

        try {
            downloader.start(ContextHolder.getAppContext().getFilesDir() + "/" + fileName, downloadUrl);
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        cleanupFile(-1);
    }

    /**
     * Deletes the downloaded file if it exists, whatever the reason code; a null or empty file
     * name means there is nothing to delete.
     */
    public void cleanupFile(int reason) {

        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        String filePath = ContextHolder.getAppContext().getFilesDir()
            + "/" + fileName;
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Performs the same deletion as cleanupFile without a reason code; the install thread calls it
     * after a successful install.
     */
    public void deleteFile() {

        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        String filePath = ContextHolder.getAppContext().getFilesDir()
            + "/" + fileName;
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
    }

    public void startUpdate() {

        Logger.info(TAG, "begin update process...");

        String filePath = ContextHolder.getAppContext().getFilesDir()
            + File.separator + fileName;
        File file = new File(filePath);

        // fileName is concatenated into the path before this null check, so a null name builds a
        // path ending in "null"; that file is normally absent, so the case also lands here.
        if (fileName == null || !file.exists()) {
            Logger.warn(TAG, "File is not available for install/update");
            cleanupFile(-2);
            return;
        }

        // Owner-only executable and readable flags are set on the file before the installer reads
        // it.
        file.setExecutable(true, true);
        file.setReadable(true, true);

        // Installation runs on a new thread because installWithPackageInstaller blocks until the
        // installer reports back.
        Thread installThread = new Thread() {
            public void run() {
                final String akpInternalPath = ContextHolder.getAppContext().getFilesDir()
                    + "/" + fileName;
                String packageName = installApplication(akpInternalPath);
                File f = new File(akpInternalPath);
                // The APK is deleted right after the install attempt whatever the outcome, so the
                // deleteFile or cleanupFile call that follows normally finds it already gone.
                if (f.exists()) {
                    Logger.debug(TAG,
                        "file deleted: " + f.getAbsolutePath());
                    f.delete();
                }
                if (packageName != null) {
                    deleteFile();
                } else {
                    cleanupFile(-2);
                }
            }
        };
        installThread.start();
    }

    public void onComplete() {
    }

    /**
     * If the url or file name is invalid, the method ends in cleanupFile(-3) before the fields are
     * set, so that cleanup sees the previous fileName, if any.
     */
    public void startInstall(String url,
                             String file,
                             final int retryCount,
                             final int maxRetryCount,
                             final boolean appendInQueue) {

        if (url == null || url.isEmpty() || file == null || file.isEmpty()) {
            Logger.warn(TAG, "InstallManager: Invalid Input");
            cleanupFile(-3);
            return;
        }

        downloadUrl = url;
        fileName = file;

        InstallAppInfo appInfo = new InstallAppInfo(url, file, retryCount, maxRetryCount);

        // Even with appendInQueue set, a maxRetryCount of zero skips enqueueing, so the download
        // proceeds untracked and onFailure goes straight to cleanup. A duplicate URL stops the
        // install with reason -3.
        if (appendInQueue) {
            if (maxRetryCount > 0 && !enqueue(appInfo)) {
                Logger.warn(TAG, "Already url is present on the queue" + downloadUrl);
                cleanupFile(-3);
                return;
            }
        }

        // The current time in milliseconds serves as the transfer job id.
        long id = System.currentTimeMillis();
        downloader = new ContentTransferManager(ContextHolder.getAppContext(), id , this);
        // These tags name the response headers that onSuccess later reads from the extras.
        downloader.addTag("ETag");
        downloader.addTag("Last-Modified");
        downloadFile();
    }
}
