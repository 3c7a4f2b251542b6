/*
 * Checks for and downloads a newer build of the running app. A singleton run starts in
 * startSelfUpdateCheck, which takes a content-delivery base URL from the stored GSLB results or
 * from a GSLB lookup. It builds the versioned URL and requests only its headers. A version header
 * or a changed ETag triggers a queued InstallManager download to wkes.apk. onComplete then keeps
 * the file only if its package name equals this app's. Every end path passes through
 * handleSelfUpdateDone, which reports to the static listener and clears inProgress.
 */
package app.selfupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.wkes.server.NetworkOperation;

import app.install.InstallManager;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.CallbackRegistry;
import app.transfer.ContentTransferManager;
import app.transfer.ContentTransferResponseInfo;
import app.transfer.GslbManager;
import app.transfer.NetworkObserver;
import app.transfer.TransferListener;
import app.fentenex.context.ContextHolder;

import java.io.File;

public class SilentSelfUpdateManager extends InstallManager {
	private static SilentSelfUpdateManager instance = null;
	private static String TAG = "WKES:SilentSelfUpdateManager";
	/**
	 * Static and replaced on every startSelfUpdateCheck call, so only the latest caller receives
	 * progress and status.
	 */
	private static SelfUpdateListener listener;
	private static String downloadUrl = null;
	private int totalSize = 0;
	/**
	 * ETag of the full download, captured in onSuccess and saved as PreETag in onComplete.
	 */
	private static String latestETag = null;
	/**
	 * Set when a check starts and cleared only in handleSelfUpdateDone; while true, further check
	 * requests return early.
	 */
	private boolean inProgress = false;

	private abstract class SelfUpdateCallback implements TransferListener {}

	public static SilentSelfUpdateManager getInstance() {
		if (instance == null) {
			instance = new SilentSelfUpdateManager();
		}
		return instance;
	}

	/**
	 * The request goes to the downloadUrl field, not sourceURL; a stored ETag is sent as
	 * If-None-Match so the server can answer 304 when unchanged.
	 */
	private void checkRemoteVersion(String sourceURL, String target) {
		Context context = ContextHolder.getAppContext();
		long jobId = System.currentTimeMillis();
		ContentTransferManager manager = new ContentTransferManager(context, jobId, new SelfUpdateCallback() {

			@Override
			public void onProgress(long jobId, long bytesTransferred, long totalBytes) {
			}

			@Override
			public void onStart(long jobId) {
			}

			@Override
			public void onFailure(ContentTransferResponseInfo info) {
				Logger.error(getTag(), "onFailure: ");
				int responseCode = 0;
				if (info != null) {
					info.logInfo();
					responseCode = info.status;
					// These statuses end the check as "no update" with status 10, while any other
					// status or a missing response reports -1.
					if (responseCode == 403 ||
						responseCode == 404 ||
						responseCode == 304 ||
						responseCode == 401 ) {
						handleSelfUpdateDone(10);
					} else{
						Logger.debug(getTag(), "Network not available");
						handleSelfUpdateDone(-1);
					}
				} else {
					handleSelfUpdateDone(-1);
				}
			}

			@Override
			public void onSuccess(ContentTransferResponseInfo info) {
				String eTagValue = null;
				String latestVersion = null;
				String contentLength = null;
				boolean bNewVersionIsAvailable = false;

				if (info != null) {
					info.logInfo();
					if (info.getExtras() != null) {
						eTagValue = info.extras.getString("ETag");
						contentLength = info.extras.getString("Content-Length");
						latestVersion = info.extras.getString("x-amz-meta-apk-version");

						//   Azure Blob
						if ( latestVersion == null){
							latestVersion = info.extras.getString("x-ms-meta-apkversion");
						}


						Logger.info(getTag(), "latestVersion: " + latestVersion);
						Logger.debug(getTag(), "New eTagValue: " + eTagValue);
						Logger.debug(getTag(), "TotalSize: " + totalSize);


						// A version header wins: the update is taken only when it is above the
						// installed version name. Without one, a positive Content-Length plus an
						// ETag that differs from the stored one (or no stored ETag) counts as new.
						if ( latestVersion != null && !latestVersion.isEmpty()) {
							String current = DeviceUtils.getAppVersionName(context, context.getPackageName());
							Logger.info(getTag(), "currentVersion: " + current);
							bNewVersionIsAvailable = DeviceUtils.isVersionAbove(latestVersion, current);
						} else if (contentLength !=null && !contentLength.isEmpty()) {
							totalSize = Integer.parseInt(contentLength);
							if (totalSize > 0) {

								String storedETag = readETag();
								if (storedETag == null || !storedETag.equals(eTagValue)) {
									bNewVersionIsAvailable = true;
								}
								Logger.debug(getTag(), "stored eTagValue: " + storedETag);
							}
						}


					}
				}

				// Every path without a new version, including missing extras, ends with status 10.
				if (bNewVersionIsAvailable) {
					onNewVersionAvailable();
				} else {
					handleSelfUpdateDone(10);
				}
			}
		});
		// Tags select which response headers are copied into the extras read above.
		manager.addTag("ETag");
		manager.addTag("Content-Length");
		manager.addTag("x-amz-meta-apk-version");
		manager.addTag("x-ms-meta-apkversion");



		String storedETag = readETag();
		if (storedETag != null) {
			manager.addHeader("If-None-Match",storedETag);

		}
		manager.fetchHeaders(downloadUrl, target);

	}


	/**
	 * Removes the filesDir/wkes.apk download if it exists.
	 */
	public static void deleteSelfUpdateFile(Context context) {
		String  filePath = context.getFilesDir().getPath() + "/wkes.apk";
		File target = new File(filePath);
		if (target.exists()) {
			Logger.debug(TAG,"deleted:  " + target.getAbsolutePath());
			target.delete();
		}
	}

	/**
	 * ETag is the value last confirmed; it is read for If-None-Match and for the Content-Length
	 * comparison.
	 */
	private String readETag() {
		Context context = ContextHolder.getAppContext();
		SharedPreferences settings = context.getSharedPreferences("ETag", Context.MODE_PRIVATE);
		return settings.getString("ETag", null);
	}


	private void setETagValue(String eTagValue) {
		Logger.debug(TAG, "setETagValue " + eTagValue);
		if (eTagValue == null) return;
		Context context = ContextHolder.getAppContext();
		SharedPreferences sharedPref = context.getSharedPreferences("ETag", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("ETag", eTagValue);
		editor.commit();
	}


	/**
	 * PreETag holds the ETag of a finished download until restoreETagFromPreETag promotes it to
	 * ETag.
	 */
	public static String readPreETag(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PreETag", Context.MODE_PRIVATE);
		return settings.getString("PreETag", null);
	}

	public static boolean setPreETagValue(Context context, String eTagValue) {
		Logger.debug(TAG, "setPreETagValue " + eTagValue);
		if (eTagValue == null) return false;
		SharedPreferences sharedPref = context.getSharedPreferences("PreETag", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("PreETag", eTagValue);
		return editor.commit();
	}

	/**
	 * Copies a non-empty PreETag into ETag and returns true. PreETag is then always overwritten
	 * with an empty string, which later counts as nothing to restore. Both steps use the
	 * application context rather than the argument.
	 */
	public static boolean restoreETagFromPreETag(Context context) {
		boolean ret = false;
		Context ctx = ContextHolder.getAppContext();
		String preETag = readPreETag(ctx);
		if (preETag != null && !preETag.isEmpty()) {
			SilentSelfUpdateManager.getInstance().setETagValue(preETag);
			ret = true;
		}

		setPreETagValue(ctx, "");

		return ret;
	}


	/**
	 * Returns false only without a data connection, and the listener is not called then. It
	 * returns true when a check starts or one is already running.
	 */
	public boolean startSelfUpdateCheck(SelfUpdateListener listener) {
		boolean ret = false;
		Logger.debug(TAG, "startSelfUpateCheck ");
		String filePath = null;
		File target = null;
		Context context = ContextHolder.getAppContext();
		SilentSelfUpdateManager.listener = listener;
		if( DeviceUtils.checkDataConnection(context) ) {
			if (inProgress) {
				Logger.warn(TAG, "Already self update in progress... ");
				return true;
			}

			// A leftover wkes.apk from an earlier run is removed before a new download can target
			// the same path.
			filePath = context.getFilesDir().getPath().toString() + "/wkes.apk";
			target = new File(filePath);
			if (target.exists()) {
				Logger.debug(TAG,"deleted pending download:  " + target.getAbsolutePath());
				target.delete();
			}

			inProgress = true;

			ret = true;
			// A stored "umc-cdn" URL is used directly; otherwise a GSLB lookup runs and
			// GslbLookupObserver continues the check.
			String urluMC = GslbManager.getStoredUrl(context, "umc-cdn");
			if ( urluMC != null && !urluMC.isEmpty() ) {
				downloadUrl = buildVersionedUrl(urluMC);
				Logger.debug(TAG, "UMC self update download url: " + downloadUrl);
				checkRemoteVersion(downloadUrl, filePath);
			} else {
				GslbLookupObserver cbLookup = new GslbLookupObserver();
				GslbManager gslb = GslbManager.getInstance();
				gslb.addListener(cbLookup);
				gslb.lookup(context, "umc-cdn");
				Logger.debug(TAG, "gslbLookup for umc started ");
			}



		} else {
			Logger.debug(TAG, "No data connectivity.");
		}


		return ret;
	}


	/**
	 * Appends "/wlatest" and the build-type suffix to the base URL; a null base gives null.
	 */
	private String buildVersionedUrl(String sourceURL) {
		Context context = ContextHolder.getAppContext();
		String res = null;
		if (sourceURL != null){
			res = sourceURL + "/wlatest" + DeviceUtils.getBuildTypeSuffix(context);
		}
		return res;
	}



	/**
	 * Single exit that reports the status and clears inProgress, so a new check can start
	 * afterwards.
	 */
	private void handleSelfUpdateDone(int error) {
		Logger.debug(TAG, "handleSelfUpdateDone: " + error);
		SelfUpdateListener listener = SilentSelfUpdateManager.listener;
		if (listener != null) {
			listener.onStatus(error);
		}
		inProgress = false;
	}

	protected static String getTag() {
		return TAG;
	}

	/**
	 * Connectivity is checked again because the header request may have completed long before;
	 * without it the run ends with -1.
	 */
	public void onNewVersionAvailable() {
		Context context = ContextHolder.getAppContext();
		if( DeviceUtils.checkDataConnection(context) ) {
			startDownload();
		} else {
			handleSelfUpdateDone(-1);
		}
	}


	/**
	 * Status 11 is sent before the download is queued to wkes.apk through InstallManager.
	 */
	private void startDownload() {
		SelfUpdateListener listener = SilentSelfUpdateManager.listener;
		if (listener != null) {
			listener.onStatus(11);
		}
		startInstall(downloadUrl, "wkes.apk", 1, 0, true);
	}


	protected static String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * Passes byte counts on to the listener after the superclass handles them.
	 */
	@Override
	public void onProgress(long jobId, long bytesTransferred, long totalBytes) {
		super.onProgress(jobId, bytesTransferred, totalBytes);
		SelfUpdateListener listener = SilentSelfUpdateManager.listener;
		if (listener != null) {
			listener.onProgress(bytesTransferred, totalBytes);
		}
	}

	@Override
	public void onStart(long jobId) {
		super.onStart(jobId);
	}

	@Override
	public void onFailure(ContentTransferResponseInfo info) {
		Logger.debug(TAG, "onFailure: ");
		super.onFailure(info);
	}

	/**
	 * Keeps the ETag of the downloaded content so onComplete can record it as PreETag.
	 */
	@Override
	public void onSuccess(ContentTransferResponseInfo info) {
		Logger.debug(TAG, "onSuccess: ");
		if (info != null) {
			info.logInfo();
			if (info.getExtras() != null) {
				latestETag = info.extras.getString("ETag");
				Logger.debug(TAG, "eTagValue: " + latestETag);
			}
		}
		super.onSuccess(info);
	}

	/**
	 * Any failure reports the error code, clears PreETag to an empty string, and then lets the
	 * superclass clean up.
	 */
	@Override
	public void cleanupFile(int error) {
		Context context = ContextHolder.getAppContext();
		Logger.error(TAG, "onHandleFail: " + error);
		handleSelfUpdateDone(error);
		setPreETagValue(context, "");

		super.cleanupFile(error);
	}

	@Override
	public void deleteFile() {
		super.deleteFile();
	}

	@Override
	public void onComplete() {
		super.onComplete();
		Context context = ContextHolder.getAppContext();
		String filePath = context.getFilesDir() + "/wkes.apk";
		File target = new File(filePath);
		PackageManager pm = context.getPackageManager();
		// The archive is kept only when it declares this app's own package name; otherwise the
		// file is deleted.
		PackageInfo pi = pm.getPackageArchiveInfo(target.getAbsolutePath(), 0);

		/* check if it is the UMC app */
		if (pi != null && pi.packageName != null && pi.packageName.equals(context.getPackageName())) {
			Logger.debug(TAG, "It is the UMC APK");
		} else {
			Logger.error(TAG, "NOT UMC APK : ABORT UPDATE");
			if (target.exists()) {
				Logger.debug(TAG, "file deleted: " + target.getAbsolutePath());
				target.delete();
			}
		}
		// Runs whether or not the file passed the package check.
		setPreETagValue(ContextHolder.getAppContext(), latestETag);
	}


	@Override
	public void startInstall(String url, String apkName, int retryCount, int maxRetryCount, boolean appendInQueue) {
		super.startInstall(url, apkName, retryCount, maxRetryCount, appendInQueue);
	}


	/**
	 * Continues startSelfUpdateCheck after a GSLB lookup; it unregisters itself on the UMC lookup
	 * result or on any failure.
	 */
	private class GslbLookupObserver extends CallbackRegistry implements NetworkObserver {
		@Override
		public void onSuccess(NetworkOperation operation) {
			Logger.debug(getTag(), "GslbLookupObserver:onNetworkOperationSuccess " + operation);

			switch (operation) {
				case GSLB_UMC_LOOKUP:
					GslbManager gslb = GslbManager.getInstance();
					gslb.removeListener(this);
					Context context = ContextHolder.getAppContext();
					// The newly stored "umc-cdn" URL is read and versioned; a null or empty result
					// ends the run with -1.
					downloadUrl = buildVersionedUrl(GslbManager.getStoredUrl(context, "umc-cdn"));
					if ( downloadUrl == null || downloadUrl.isEmpty() ){
						Logger.warn(TAG, "onNetworkOperationSuccess: download url is null ");
						handleSelfUpdateDone(-1);
						return;
					}

					checkRemoteVersion(getDownloadUrl(), context.getFilesDir() + "/wkes.apk");
					break;
				// Other operations are only logged, and the observer stays registered.
				default:
					Logger.debug(getTag(), "onNetworkOperationSuccess: GSLB UMC lookup not received ");
			}
		}

		@Override
		public void onFailure(NetworkOperation operation, NetworkOperation.ReturnCode code, int errorCode) {
			Logger.error(getTag(), "GslbLookupObserver:onNetworkOperationFailure: " + operation);
			GslbManager gslb = GslbManager.getInstance();
			gslb.removeListener(this);
			handleSelfUpdateDone(-1);
		}
	}

}
