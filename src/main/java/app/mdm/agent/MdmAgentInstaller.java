/*
 * Downloads, checks and installs a device-management agent package, and reports each outcome as a
 * local broadcast. startInstall(Agent, String) stores the agent, its href and the target file
 * name. If the agent's package is missing it downloads straight away; otherwise it first fetches
 * the ETag and Last-Modified headers and compares them with stored values. Download callbacks from
 * InstallManager then read the package name from the archive. startUpdate runs the package-name,
 * signature and version checks before handing over to the superclass install. Every end state goes
 * through broadcastStatus, which reads the shared errorDescription field, so that field is set
 * before each broadcast.
 */
package app.mdm.agent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.install.InstallManager;
import app.logging.DeviceUtils;
import app.logging.Logger;
import app.transfer.ContentTransferManager;
import app.transfer.ContentTransferResponseInfo;
import app.transfer.TransferListener;
import app.fentenex.agent.AgentManager;
import app.fentenex.context.ContextHolder;

import com.samsung.android.knox.wkes.models.mdm.Agent;
import com.samsung.android.knox.wkes.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class MdmAgentInstaller extends InstallManager {
	private static String TAG = "WKES:MdmAgentInstaller";

	private String url = null;
	private Agent agent = null;
	private String apkName = null;
	/**
	 * Static, so it is shared by every instance: cleanupFile writes it, broadcastStatus reads it,
	 * and startInstall(Agent, String) clears it at the start of each run.
	 */
	protected  static String errorDescription = null;

	private abstract class DownloadHeaderCallback implements TransferListener {}


	/**
	 * Builds a name from the clock in milliseconds, e.g. 123 gives "vendor_123.apk"; the "vendor_"
	 * prefix is what makes startUpdate run validateDownloadedApk on the file.
	 */
	public static String newVendorApkName() {
		String apkPrefix = "vendor_";
		return apkPrefix + Long.valueOf(System.currentTimeMillis()).toString() + ".apk";
	}


	/**
	 * Requests only the response headers of url into a cache file, then decides in
	 * compareStoredHeaders whether a download is needed; the job id is the current time in
	 * milliseconds.
	 */
	private void fetchDownloadHeaders() {
		long jobId = System.currentTimeMillis();
		Context context = ContextHolder.getAppContext();
		String storageName = context.getCacheDir() + "/headers.txt";
		ContentTransferManager manager = new ContentTransferManager(context, jobId, new DownloadHeaderCallback() {

			@Override
			public void onProgress(long jobId, long bytesTransferred, long totalBytes) {
			}

			@Override
			public void onStart(long jobId) {
			}

			@Override
			public void onFailure(ContentTransferResponseInfo info) {
				// Header failure is not fatal: the agent is simply downloaded in full.
				Logger.error(TAG,"Failure getting download headers for app, re-download again");
				downloadAgent();
			}

			@Override
			public void onSuccess(ContentTransferResponseInfo info) {
				if (info != null && info.getExtras() != null) {
					String eTagValue = info.extras.getString("ETag", "");
					String lastModifiedValue = info.extras.getString("Last-Modified", "");
					// Both header values have already been copied from the extras, so the cache
					// file is removed before comparing.
					File target = new File(storageName);
					if (target.exists()) {
						target.delete();
					}

					compareStoredHeaders(eTagValue, lastModifiedValue);
				}

			}
		});
		// Only headers added as tags are copied into the response extras that onSuccess reads.
		manager.addTag("ETag");
		manager.addTag("Last-Modified");
		manager.fetchHeaders(url, storageName);
	}



	/**
	 * Without a data connection it broadcasts status -1 and never starts a transfer; otherwise the
	 * queued InstallManager job calls back into the onSuccess, onFailure and startUpdate overrides
	 * below.
	 */
	private void downloadAgent() {
		Context context = ContextHolder.getAppContext();
		if(!DeviceUtils.checkDataConnection(context)){
			broadcastStatus(-1);
			return;
		}
		startInstall(url , apkName, 2, 0, true);
	}



	private static String getTag() {
		return TAG;
	}



	/**
	 * The packageName extra is the inherited field set by onSuccess or compareStoredHeaders, so
	 * early failures may broadcast an older or null value.
	 */
	private void broadcastStatus(int status) {
		Context context = ContextHolder.getAppContext();
		Intent installEvent = new Intent("com.samsung.android.knox.wkes.INSTALL_APP_RESPONSE")
				.putExtra("url", url )
				.putExtra("status", status)
				.putExtra("error_description", errorDescription)
				.putExtra("packageName", packageName);
		LocalBroadcastManager.getInstance(context).sendBroadcast(installEvent);
		Logger.debug(getTag(), "InstallMdmAgent status : " + status + " broadcast sent");
	}
	
	
	/**
	 * Entry point; a null agent or a null or empty apkName throws before any state is changed.
	 */
	public void startInstall(Agent mdmAgent, String apkName) {
		if (mdmAgent == null || apkName == null || apkName.isEmpty()) {
			throw new RuntimeException();
		}

		this.url  = mdmAgent.getHref();
		this.agent = mdmAgent;
		this.apkName = apkName;
		errorDescription = null;
		String packageName = agent.getPackageName();
		Context context = ContextHolder.getAppContext();
		// A null package name cannot be checked as installed, so it is treated like a fresh
		// install and downloaded without the header comparison.
		if (packageName==null || !DeviceUtils.isPackageInstalled(context, packageName)) {
			downloadAgent();

		} else {

			if (url.startsWith("ftp") || url.startsWith("ftps")) {
				// download headers are not fetched for ftp urls
				Logger.error(TAG, "ftp(PCT) process ignore download header, this line should not happen, the package name is: " + packageName);
			} else {
				fetchDownloadHeaders();
			}

		}

	}


	@Override
	public void onProgress(long jobId, long bytesTransferred, long totalBytes) {
		super.onProgress(jobId, bytesTransferred, totalBytes);
	}

	@Override
	public void onStart(long jobId) {
		
		super.onStart(jobId);
				
	}

	@Override
	public void onFailure(ContentTransferResponseInfo info) {
		Logger.error(TAG, "mdmAgent download fail");
		super.onFailure(info);
		deleteDownloadedApk(ContextHolder.getAppContext());
	}
	
	/**
	 * Reads the package name from the downloaded archive before the superclass continues. If the
	 * file is not a readable package, the file is deleted and cleanupFile(-2) reports "Install
	 * error". The superclass onSuccess is then skipped.
	 */
	@Override
	public void onSuccess(ContentTransferResponseInfo info) {
		Logger.info(TAG,"mdmAgent download success ");
		Context context = ContextHolder.getAppContext();
		PackageManager mPackageManager = context.getPackageManager();
		String apkPath = context.getFilesDir() + "/" + apkName;
		File apk = new File(apkPath);
		PackageInfo packageInfo = mPackageManager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);

		if (packageInfo != null && packageInfo.packageName != null) {
			packageName = packageInfo.packageName;
		} else {
			Logger.error(TAG, "unable to get MDM agent package name ");
			deleteDownloadedApk(context);
			cleanupFile(-2);
			return;
		}


		Logger.info(TAG, "mMdmAgentPkgName:  " + packageName);
		super.onSuccess(info);


	}
	
	/**
	 * Maps an error code to the text sent in error_description, e.g. -4 and -1 give "Download
	 * error", -5 and -2 "Install error", and any code not listed "Internal error".
	 */
	@Override
	public void cleanupFile(int error) {
		switch (error) {
			case -4:
				errorDescription = "Download error";
				break;
			case -5:
				errorDescription = "Install error";
				break;
			case -2:
				errorDescription = "Install error";
				break;
			case -1:
				errorDescription = "Download error";
				break;
			case 8801:
				errorDescription = "Pinning Error";
				break;
			default:
				errorDescription = "Internal error";

		}

		// The description must be set before broadcasting, and the broadcast goes out before the
		// superclass cleanup runs.
		broadcastStatus(error);
		super.cleanupFile(error);

	}

	/**
	 * Reports status 0 as a broadcast only; unlike cleanupFile it does not call the superclass.
	 */
	@Override
	public void deleteFile() {

		broadcastStatus(0);
	}


	@Override
	public void startUpdate() {
		Logger.info(TAG, "onInstall");

		Context context = ContextHolder.getAppContext();
		String apkPath = context.getFilesDir() + "/" + apkName;

		int result = 0;


		// Only files named "vendor_…" or "…_mdm.apk" are validated; any other apkName leaves
		// result at 0 and is installed without checks.
		if (apkName.startsWith("vendor_") || apkName.endsWith("_mdm.apk")) {
			result = validateDownloadedApk(apkPath);
		}

		// 1 rejects with cleanupFile(-5), 2 skips by broadcasting status 0, and 0 installs through
		// the superclass.
		switch (result) {

			case 1:
			Logger.debug(TAG, "REJECT_INSTALLATION");
			if (agent!=null) {
				Logger.debug(TAG, "Clearing download headers for rejected package");
			}
			cleanupFile(-5);
			break;

			case 2:
			Logger.debug(TAG, "SKIP_INSTALLATION");
			deleteFile();
			break;

			default:
			Logger.debug(TAG, "ALLOW_INSTALLATION");

				super.startUpdate();

		}

	}


	@Override
	public void onComplete() {
		super.onComplete();
	}


	@Override
	public void startInstall(String url, String apkName, int retryCount, int maxRetryCount, boolean appendInQueue) {
		if (!appendInQueue) {
			Logger.debug(TAG, "showing mdm agent download and install status on notification bar");
		}
		super.startInstall(url, apkName, retryCount, maxRetryCount, appendInQueue);
	}



	// returns 0 to allow, 1 to reject and 2 to skip the installation
	private int validateDownloadedApk( String apkPath ){

		// Returns 0 to allow, 1 to reject or 2 to skip; with no installed copy the
		// NameNotFoundException path leaves 0, so a first install is allowed once
		// isAgentPackageValid passes.
		int upgradeAction = 0;
		Context context = ContextHolder.getAppContext();
		PackageManager packageManager = context.getPackageManager();
		File apk = new File(apkPath);

		String absolutePath = apk.getAbsolutePath();
		PackageInfo newPkginfo = packageManager.getPackageArchiveInfo(absolutePath, 0);

		Signature[] sigs = SecurityUtils.getPackageSignatures(context, apkPath);
		if ( isAgentPackageValid(sigs, newPkginfo) ) {
			try {
				// When isAgentPackageValid returned true, newPkginfo is non-null, because that
				// method returns false for a null archive.
				PackageInfo installedPkg = packageManager.getPackageInfo(newPkginfo.packageName, PackageManager.GET_SIGNATURES);
				Logger.debug(TAG, "@allowAgentInstall - existing apk version : " + installedPkg.versionCode);


				// With matching signers, a downloaded versionCode not above the installed one
				// skips the install, e.g. 30 against installed 30 gives 2, and 31 gives 0.
				if (AgentManager.getInstance().compareSignatures(sigs, installedPkg.signatures)) {
					if (newPkginfo.versionCode <= installedPkg.versionCode) {
						upgradeAction = 2;
					}
				} else {
					// A different signer from the installed package always rejects, whatever the
					// version.
					Logger.debug(TAG, "@allowAgentInstall - sig mismatch (downloaded vs existing)");
					upgradeAction = 1;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.debug(TAG, "No existing " + newPkginfo.packageName + " package is present");
			}
		} else {
			upgradeAction = 1;
		}


		Logger.debug(TAG, "@allowAgentInstall - result : " + upgradeAction );
		return upgradeAction;
	}


	
	/**
	 * Skips the download only when the package is installed, a stored URL exists and equals url,
	 * the ETags are equal, and the stored Last-Modified is non-empty and equals the new one. Any
	 * other case downloads. The values come from the private preferences named "PKG_" plus the
	 * package name.
	 */
	private void compareStoredHeaders(String eTag, String lastModified){
		Context context = ContextHolder.getAppContext();

		String packageName = agent.getPackageName();
		String preferenceName = "PKG_" + packageName;
		boolean sameUrl = false;
		SharedPreferences settings = context.getSharedPreferences( preferenceName, Context.MODE_PRIVATE);

		if( DeviceUtils.isPackageInstalled(context, packageName) ){
			if (settings.contains("mdmAgentUrl")) {
				String storedUrl = settings.getString("mdmAgentUrl", "");

				String storedETag = settings.getString("eTag", "");
				String storedLastModified = settings.getString("lastModified", "");


				if (url.equals(storedUrl)
						&& storedETag.equals(eTag)
						&& !storedLastModified.isEmpty()
						&& storedLastModified.equals(lastModified)) {
					sameUrl = true;
				}
			}
		}

		if( !sameUrl ){
			downloadAgent();			
		} else{
			// Nothing is downloaded; the package name is set so the status-0 broadcast from
			// deleteFile carries it.
			this.packageName = packageName;
			deleteFile();
		}

	}

	
	/**
	 * Removes filesDir/apkName if present; it is called on download failure and on an unreadable
	 * archive.
	 */
	private void deleteDownloadedApk(Context context) {
		String apkPath = context.getFilesDir().getPath() + "/" + apkName;
		File target = new File(apkPath);
		
		if (target.exists()) {
			Logger.debug(TAG,"deleted:  " + target.getAbsolutePath());
			target.delete();
		}
		
	}

	
	/**
	 * Checks the archive against the agent's expected package name, signature list and minimum
	 * version. It returns false on the first failing check. A null agent only requires a readable
	 * archive, and a null expected package name accepts any archive.
	 */
	private boolean isAgentPackageValid(Signature[] sigs, PackageInfo downloadedPkg) {

		Agent mdmAgent = this.agent;
		boolean result = false;
		
		if ( mdmAgent == null || downloadedPkg == null ) {
			 return downloadedPkg != null;
		}
		
		String agentPkgName = mdmAgent.getPackageName();
		List<String> sigsList = mdmAgent.getSignatures();
		String verCode = mdmAgent.getVersion();

		result = true;
		Logger.debug(TAG, "@allowAgentInstall - dl version code : " + downloadedPkg.versionCode);
		if(DeviceUtils.isEngBuild()) {
			Logger.debug(TAG, "Agent info:" + agentPkgName + " " + sigsList + " " + verCode);
		}
		
		if ( agentPkgName == null) return result;
		
		// Once a package name is expected, the archive must declare exactly that name.
		if( downloadedPkg.packageName == null ||  ! downloadedPkg.packageName.equals(agentPkgName) ){
			return false;
		}
		
		if ( sigsList != null) {
			
			/* Check Signature */
			if ( sigs == null) {
				result = false;
			} else {
			
				// The number of signers must equal the number of expected entries, so extra or
				// missing signers fail before any comparison.
				if(sigs.length != sigsList.size()){
					result = false;
	 			}else {
		 			// Starts false and each signer must turn it true; the first signer that
		 			// matches nothing sets false and breaks, so result ends true only if every
		 			// signer matched.
		 			result = false;
					for (final Signature sig : sigs) {
						if (sig == null) {
							result = false;
							break;
						} else {
							// Each signer is matched either by its SHA-256 Base64 digest (newlines
							// removed), which is tried only when the first expected entry is not a
							// hex string, or by its raw character form.
							String base64Sig = SecurityUtils.sha256Base64(sig.toCharsString());
							if (!SecurityUtils.isHexString(sigsList.get(0))
								&& base64Sig != null
								&& sigsList.contains(base64Sig.replace("\n", "")))
							{
								result = true;
							}
							else if( sigsList.contains(sig.toCharsString()) ){
								result = true;
							} else{
								result = false;
								break;
							}
						}
					}
				}

				// On engineering builds only, a failed match is retried by joining the first
				// signer's certificate signature bytes as signed decimals and comparing that text
				// with the first expected entry; any parse error keeps the failure.
				if(DeviceUtils.isEngBuild() && !result){
						try {
							StringBuffer signatureCopyTxt = new StringBuffer();
							CertificateFactory factory = CertificateFactory.getInstance("X.509");
							byte[] signatureCrt = sigs[0].toByteArray();
							X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signatureCrt));
							byte[] sigArray = cert.getSignature();
							for (byte b : sigArray) {
								signatureCopyTxt.append(b);
							}

							if (!signatureCopyTxt.toString().isEmpty()
									&& signatureCopyTxt.toString().equals(sigsList.get(0))) {
								result = true;

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
		}// null sigsList do not check
		
		if (result == false) {

			Logger.debug(TAG,"Does not match signature ");
			return false;
		}
		/* Check Version number */
		try {

			// Only the part before the first dot counts, e.g. version "12.3" requires versionCode
			// of at least 12, so 15 passes and 10 fails; a non-numeric part throws and returns
			// false.
			if (verCode!= null && verCode.length() > 0){


				String[] strings = verCode.split("\\.");
				int verMainCode = Integer.valueOf(strings[0]);
				if (downloadedPkg.versionCode >= verMainCode) {
					result = true;
				} else {
					Logger.debug(TAG,"Agent verification code is greater than package code");
					return false;
				}

			}

		} catch(Exception e) {
			Logger.error(TAG, "Failed to verify MDM agent");
			return false;
		}	
		
		return result;
		
		
	}
	


}
