/*
 * Looks up enrollment profiles from the gateway whose base URL GslbManager stores under
 * "segd-api", and posts bulk-enrollment results. It keeps shared state: the last parsed
 * ProfileContainer, plus the nonce and auk read from 401 replies. Each lookup method first records
 * its search keys in fields and then builds an AsyncNetworkClient from the stored URL. When no URL
 * is stored, it registers the shared instance with GslbManager, starts a lookup and returns
 * without sending. When that GSLB_SEG_LOOKUP succeeds, onSuccess replays the lookup from the
 * recorded fields. Replies arrive through ResponseCallback subclasses, which parse the body into
 * shared fields before calling postSuccess or postFailure.
 */
package app.transfer;

import android.content.Context;
import android.os.Looper;
import android.os.SemSystemProperties;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.models.gateway.BulkResult;
import com.samsung.android.knox.wkes.models.gateway.Management;
import com.samsung.android.knox.wkes.models.gateway.ProfileContainer;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;
import com.samsung.android.knox.wkes.models.mdm.DeviceInfo;
import com.samsung.android.knox.wkes.server.NetworkOperation;

import app.enrollment.BulkEnrollmentAuthorizer;
import app.fentenex.context.ContextHolder;
import app.logging.DeviceUtils;
import app.logging.Logger;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayManager extends CallbackRegistry implements NetworkObserver {

	public static String TAG = "WKES:GatewayManager";
	/**
	 * Replaced by each init method and by postBulkResult. postProfileLookup uses whichever client
	 * was built last, so an init with a stored URL must run before it.
	 */
	public AsyncNetworkClient client;

	/**
	 * Search keys of the latest lookup. After a GslbManager lookup completes, onSuccess reads them
	 * to pick which request to replay.
	 */
	public List<String> meiList;
	public List<String> imeiList;
	public String serialNumber;
	public String profileId;
	public String emailAddress;

	/**
	 * Set by processProfileInfoResponse from a successful /profiles reply. collectProfileUrls and
	 * findProfileByGroup read it.
	 */
	public ProfileContainer profileContainer;
	public final String nonceKey = "nonce";
	public final String aukKey = "auk";

	/**
	 * Filled from a 401 reply body by parseNonceAndAuk. Only lookupProfileAttestation clears them;
	 * the other lookups keep earlier values.
	 */
	public String nonce;
	public String auk;

	/**
	 * Rebuilt on every collectProfileUrls call.
	 */
	public List<String> urls = null; // Urls from the server
	/**
	 * Set only when collectProfileUrls reaches the profile whose URL equals the client id and that
	 * profile has management data; otherwise it keeps its earlier value.
	 */
	public List<String> pinnedCertificates = null;

	public GatewayManager() {
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Returns the single holder instance. The same instance is registered with GslbManager, so
	 * fields set through it are what onSuccess reads.
	 */
	public static GatewayManager getInstance() {
		return InstanceHolder.get();
	}

	/**
	 * Records the device keys and clears email, id, nonce and auk, so a deferred retry takes the
	 * device-key branch of onSuccess. It then sends GET /profiles with each non-null list joined
	 * by commas; for example, imeis [a, b] become imei=a,b.
	 */
	public void lookupProfileAttestation(List<String> meis, List<String> imeis, String serialNumber,
											String nonce, String blob) {
		Logger.debug(TAG, "Starting ProfileLookupAttestation: ");

		this.meiList = meis;
		this.imeiList = imeis;
		this.serialNumber = serialNumber;

		// clear profile references
		this.profileId = null;
		this.emailAddress = null;
		this.nonce = null;
		this.auk = null;

		// If no URL is stored, this starts a GslbManager lookup and the check below returns
		// without sending. onSuccess later replays the request without nonce and blob.
		initGatewayClient();

		// also check for stored url
		String url = GslbManager.getStoredUrl(ContextHolder.getAppContext(), "segd-api");
		if (null == url) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();

		if (meiList != null) {
			params.put("mei", TextUtils.join(",", meiList));
		}

		if (imeiList != null) {
			params.put("imei", TextUtils.join(",", imeiList));
		}

		if (serialNumber != null) {
			params.put("serialNumber", serialNumber);
		}

		Logger.trace(TAG, "request_params:" + params.toString());
		postProfileLookup(params, nonce, blob);

	}

	/**
	 * Collects IMEI and MEID lists only when BulkEnrollmentAuthorizer allows MEIs, and passes the
	 * serial number through DeviceUtils.hashSha256. Returns false when all three keys are null or
	 * when the request throws. attestationData must be a HashMap whose "nonce" and "blob" entries
	 * are strings; any other type fails the cast, which also returns false. Returns true once a
	 * lookup was attempted, even if it was deferred until a GslbManager lookup finishes.
	 */
	public boolean lookupWithAttestation(Context context, Object attestationData) {

		Logger.debug(TAG, "Starting ProfileLookupAttestation: ");

		List<String> deviceInfoImeiList = null;
		List<String> deviceInfoMeiList = null;

		boolean isMeiNotAllowed = BulkEnrollmentAuthorizer.getInstance().isMeiNotAllowed();

		if (!isMeiNotAllowed) {

			deviceInfoImeiList = DeviceUtils.getImeiList(context, true);
			deviceInfoMeiList = DeviceUtils.getMeidList(context, true);
		}

		String deviceInfoSerialNumber = DeviceUtils.hashSha256(context,
				DeviceInfo.getDefaultDeviceInfo(context).getDeviceSerialNumber());
		if (deviceInfoImeiList == null && deviceInfoMeiList == null && deviceInfoSerialNumber == null)
			return false;

		// send out the request to gateway
		try {
			if (attestationData != null) {
				HashMap<String, Object> attestationDataMap = (HashMap<String, Object>) attestationData;
				lookupProfileAttestation(deviceInfoMeiList, deviceInfoImeiList, deviceInfoSerialNumber,
						(String) attestationDataMap.get("nonce"), (String) attestationDataMap.get("blob"));
			} else {
				lookupProfileAttestation(deviceInfoMeiList, deviceInfoImeiList, deviceInfoSerialNumber, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Handles only GSLB_SEG_LOOKUP. The listener is removed first so a later GslbManager success
	 * does not replay again. The replay then picks, in order: id plus email, id alone, email
	 * alone, and finally the device keys.
	 */
	@Override
	public void onSuccess(NetworkOperation operation) {

		Logger.debug(TAG, "Network oper succeeded and called back to observer Gatewaymanager: " + operation);
		switch (operation) {
		case GSLB_SEG_LOOKUP:

			// unregister this observer from the GSLB
			GslbManager.getInstance().removeListener(getInstance());

			// seg directory value is available now. retry the original request
			Logger.debug(TAG, "Retrying profile lookup after gslb...");

			if ((profileId != null && emailAddress != null)) {
				lookupByEmailAndId(emailAddress, profileId);
			} else if (profileId != null) {
				lookupById(profileId);
			} else if (emailAddress != null) {
				lookupByEmail(emailAddress);
			} else if (meiList == null && imeiList == null && serialNumber == null) {
				// no valid key present to send the retry. return
				break;
			} else {
				// Sent without nonce and blob, because only the device keys are kept in fields.
				lookupProfileAttestation(meiList, imeiList, serialNumber, null, null);
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(NetworkOperation operation, NetworkOperation.ReturnCode returnCodeName, int returnCode) {
		// Pass on failures to listeners
		Logger.debug(TAG, "Network operation failed and called back to observer GatewayManager:" + returnCode);
		// Every failed operation, a GslbManager lookup included, is forwarded unchanged to the
		// registered callbacks.
		dispatch(operation, returnCodeName, returnCode);
	}

	/**
	 * performs a profile lookup based on the given email address. The
	 * result of the lookup will be stored in this object
	 *
	 */
	public void lookupByEmail(String emailAddr) {
		Logger.debug(TAG, "Starting profilelookup: ");
		// Clearing the id makes a deferred retry in onSuccess take the email-only branch.
		profileId = null;
		emailAddress = emailAddr;

		// Uses the plain gateway client, unlike the id lookups, which need the mutual-auth client.
		initGatewayClient();

		// also check for stored url
		String url = GslbManager.getStoredUrl(ContextHolder.getAppContext(), "segd-api");
		if (null == url) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("emailAddress", emailAddress);
		Logger.trace(TAG, "request_params:" + params.toString());
		postProfileLookup(params, null, null);

	}

	public void lookupByEmailAndId(String emailAddr, String id) {
		String TAG = "WKES:" + GatewayManager.TAG;
		Logger.debug(TAG, "Starting profilelookup prof id:" + id + " email addr:" + emailAddr);
		profileId = id;
		emailAddress = emailAddr;

		// A false return means a GslbManager lookup was started; onSuccess replays this call with
		// both fields once it succeeds. A null or empty email is left out of the query, so only
		// the id is sent.
		if (!initMutualAuthClient()) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		if (emailAddr != null && !emailAddr.isEmpty())
			params.put("emailAddress", emailAddr);
		params.put("id", id);
		Logger.trace(GatewayManager.TAG, "request_params:" + params.toString());
		postProfileLookup(params, null, null);
	}

	/**
	 * performs a profile lookup based on the given id. The
	 * result of the lookup will be stored in this object
	 *
	 */
	public void lookupById(String id) {
		Logger.debug(TAG, "Starting profilelookup id: " + id);
		// Sets only the id and keeps any earlier email. A deferred retry therefore runs
		// lookupByEmailAndId if emailAddress is still set.
		profileId = id;

		if (!initMutualAuthClient()) {
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);

		Logger.trace(TAG, "request_params:" + params.toString());
		postProfileLookup(params, null, null);
	}

	public String getAuk() {
		return auk;
	}

	/**
	 * Builds the BE_Result payload stamped with the current time in milliseconds. The MEID and the
	 * serial pass through DeviceUtils.hashSha256. The lists from getImeiList and getMeidList are
	 * merged into one, skipping a null list. Gson pretty-prints and does not escape HTML, so
	 * characters such as < or & in exceptionMsg stay literal.
	 */
	public final String buildBulkResultJson(Context context, boolean isSuccess, String errorCode, String profileName, String exceptionMsg) {

		DeviceInfo data = DeviceInfo.getDefaultDeviceInfo(context);

		String meid = DeviceUtils.hashSha256(context, data.getMeidNumber());
		String serial = DeviceUtils.hashSha256(context, data.getDeviceSerialNumber());

		List<String> meiList = DeviceUtils.getImeiList(context, true);
		List<String> imeiList = DeviceUtils.getMeidList(context, true);

		List<String> storeMeiList = new ArrayList<>();
		if (meiList != null) {
			storeMeiList.addAll(meiList);
		}
		if (imeiList != null) {
			storeMeiList.addAll(imeiList);
		}

		BulkResult br = new BulkResult("BE_Result", System.currentTimeMillis(),
				new BulkResult.Data(meid, serial, storeMeiList, isSuccess, errorCode, profileName, exceptionMsg));

		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		String mobject = gson.toJson(br, new TypeToken<BulkResult>() {
		}.getType());

		return mobject;
	}

	/**
	 * When no URL is stored, it registers the shared instance, starts a GslbManager lookup and
	 * leaves client as it was. Callers must therefore check the stored URL themselves before
	 * sending.
	 */
	public final void initGatewayClient() {

		// get the current seg url
		String segurl = GslbManager.getStoredUrl(ContextHolder.getAppContext(), "segd-api");
		Logger.debug(TAG, "httpclient: segurl:" + segurl);
		if (null == segurl) {
			Logger.debug(TAG, "Need to do GSLB lookup again!");
			// lookup the seg base url
			GslbManager.getInstance().addListener(getInstance());
			GslbManager.getInstance().lookup(ContextHolder.getAppContext(), "segd-api");
		} else {
			// url is fine
			String gatewayUrl = segurl;
			Logger.debug(TAG, "Gateway_url " + gatewayUrl);
			client = new AsyncNetworkClient(gatewayUrl);
		}
	}

	/**
	 * Returns false, after starting a GslbManager lookup, when no URL is stored. Returns true once
	 * a mutual-auth client has been built.
	 */
	public final boolean initMutualAuthClient() {
		// get the current seg url
		String segurl = GslbManager.getStoredUrl(ContextHolder.getAppContext(), "segd-api");
		Logger.debug(TAG, "@getHttpClientV1WithMutualAuth segurl:" + segurl);
		if (null == segurl) {
			Logger.debug(TAG, "Need to do GSLB lookup again!");
			// lookup the seg base url
			GslbManager.getInstance().addListener(getInstance());
			GslbManager.getInstance().lookup(ContextHolder.getAppContext(), "segd-api");
			return false;
		} else {
			// microservice with /{base}/ds/v1 as endpoint with mutual Auth
			// client
			segurl = segurl.replaceFirst("v[2,3]$", "ds/v1");
			Logger.debug(TAG, "GETTING MUTUAL AUTH CLIENT... Gateway_url:" + segurl);

			client = new AsyncNetworkClient(segurl, ContextHolder.getAppContext(), null, null);
		}

		return true;
	}

	/**
	 * Walks the profiles in order. For each one it adds the normalized service URL (the proxy URL
	 * under the PROXY scheme, the MDM URL otherwise), then a management URL. It stops at the
	 * profile whose URL equals clientId and copies that profile's pinned certificate PEMs. A
	 * profile without authentication adds clientId itself and ends the walk. Returns null when
	 * there is no container or no profiles, but the urls field is still reset to an empty list.
	 */
	public List<String> collectProfileUrls(String clientId) {
		urls = new ArrayList<>();

		if (profileContainer == null || profileContainer.getElements() == null
				|| profileContainer.getElements().size() == 0)
			return null;

		List<ProfileInfo> profiles = profileContainer.getElements();
		if (null == profiles || profiles.isEmpty())
			return urls;

		String url;
		// keeps the previous profile's management url if a profile has none
		String managementUrl = null;

		for (ProfileInfo profile : profiles) {

			if (profile.getAuthentication() == null) {
				urls.add(clientId);
				break;
			}

			ServerConstants.AUTH_SCHEME authScheme = profile.getAuthentication().getScheme();

			if (authScheme == ServerConstants.AUTH_SCHEME.PROXY) {
				url = profile.getProxyServiceUrl();
			} else {
				url = profile.getMdmUrl();
			}
			url = ServerUtils.normalizeServerUrl(url);
			urls.add(url); // Always add mdm url
			// Add the management url as well
			if (profile.getManagement() != null && profile.getManagement().getPrimaryService() != null) {
				managementUrl = profile.getManagement().getPrimaryService().getHref();
				managementUrl = ServerUtils.normalizeServerUrl(managementUrl);
			}
			// Adds null when no management URL has been seen yet. When the profile has none, the
			// previous one is repeated; for example, A with M followed by B without gives url_A,
			// M, url_B, M.
			urls.add(managementUrl);

			// The normalized URL is compared with clientId exactly as passed.
			if (url.equals(clientId)) {
				if (profile.getManagement() != null) {
					pinnedCertificates = new ArrayList<String>();
					List<Management.Certificate> certificateList = profile.getManagement().getPinnedCertificates();
					for (Management.Certificate certificate : certificateList) {
						pinnedCertificates.add(certificate.getPem());
					}
				}
				break;
			}
		}

		return urls;
	}

	public String getNonce() {
		return nonce;
	}

	public List<String> getPinnedCertificates() {
		return pinnedCertificates;
	}

	/**
	 * returns the ProfileContainer object containing the profiles of the last
	 * lookup, or null if there is none
	 *
	 */
	public ProfileContainer getProfileContainer() {
		return profileContainer;
	}

	/**
	 * Returns the first profile whose group name equals clientId, ignoring case. Returns null when
	 * there is no container, no list or no match.
	 */
	public ProfileInfo findProfileByGroup(String clientId) {
		ProfileInfo profile = null;
		List<ProfileInfo> profileInfoList = null;
		Logger.debug(TAG, "Getting profileinfo from container: " + profileContainer);
		if (profileContainer != null)
			profileInfoList = profileContainer.getElements();

		if (null != profileInfoList) {
			Logger.debug(TAG, "profilelist size: " + profileInfoList.size());

			for (ProfileInfo elem : profileInfoList) {
				Logger.debug(TAG, "grpname: " + elem.getGroupName());
				if (elem.getGroupName().equalsIgnoreCase(clientId)) {
					profile = elem;
					break;
				}
			}
		}

		if (profile == null)
			Logger.debug(TAG, "Could not find matching profile for group:" + clientId);

		return profile;
	}

	/**
	 * Resolve the country code based on the stored GSLB url
	 */
	public final String resolveCountryCode(Context context, String countryCode) {
		// Check if the country code aligns with the SEG DIRECTORY MGMT API GSLB URL
		String segurl = GslbManager.getStoredUrl(context, "segd-api");
		// A missing or empty URL keeps the caller's code. Otherwise EU is tested before US, as a
		// plain substring in all upper or all lower case, so a URL containing both yields EU. With
		// neither, the given code is returned unchanged.
		if (segurl == null || segurl.isEmpty()) {
			// Nothing to do here
			return countryCode;
		}

		// Check if region contains either US, EU or various combinations of these
		if (segurl.contains("EU") || segurl.contains("eu")) {
			// If we are using EU environment, then force the country code to be EU
			countryCode = "EU";
		} else if (segurl.contains("US") || segurl.contains("us")) {
			// If we are using US environment, then force the country code to be US
			countryCode = "US";
		}

		return countryCode;
	}

	/**
	 * Stores nonce and an optional auk from a 401 body in the shared fields. A body without nonce
	 * turns the code into 400; for example, {"auk":"x"} with 401 returns 400 and still stores auk.
	 * A null body or invalid JSON leaves the code and both fields as they were.
	 */
	public final int parseNonceAndAuk(String jsonData, int code) {
		try {
			if (jsonData != null) {
				JSONObject ids = new JSONObject(jsonData);

				if (ids.has(nonceKey)) {
					nonce = ids.getString(nonceKey);
				} else {
					code = HttpURLConnection.HTTP_BAD_REQUEST;
				}

				if (ids.has(aukKey)) {
					auk = ids.getString(aukKey);
				}
			}
		} catch (JSONException e) {
			Logger.error(TAG, "error to get nonce or auk from server");
			e.printStackTrace();
		}
		return code;
	}

	// ******************************
	// For Bulk Enroll Status
	// ******************************

	public void postBulkResult(Context context, String clientId, boolean isSuccess, String errorCode,
			String profileName, String exceptionMsg) {

		Logger.debug(TAG, "Posting Bulk result - " + isSuccess);

		// A failure without a response maps to -1001, or to 8801 when the message starts with
		// "[pinning]". A response counts as success or failure by its HTTP status. A body read
		// error is posted as -1 with no body.
		ResponseCallback respObserver = new ResponseCallback(NetworkOperation.BULK_RESULT, this,
				Looper.myLooper()) {

			@Override
			public void onFailure(Request httpRqst, IOException ex) {
				String message = ex != null ? ex.getMessage() : null;
				Logger.errorWithCause(GatewayManager.getTag(),
						"postBulkResult :: error from async client: " + httpRqst.toString() + ", exception : " + message, ex);

				int returnCode = -1001;

				if (message != null && message.startsWith("[pinning]")) {
					returnCode = 8801;
				}

				super.postFailure(returnCode, message);
			}

			@Override
			public void onResponse(Response response) {
				int code;
				String responseBody = null;

				try {

					code = response.code();
					ResponseBody body = response.body();

					if (body != null) {
						responseBody = body.string();
					}

					if (!response.isSuccessful())
						super.postFailure(code, responseBody);
					else {
						super.postSuccess(code,
								responseBody);
					}
				} catch (IOException e) {
					Logger.error(GatewayManager.getTag(), "IOException" + e.getMessage());
					super.postFailure(-1,
							null);
				}

			}
		};

		String payload = buildBulkResultJson(context, isSuccess, errorCode, profileName, exceptionMsg);

		// An empty payload sends nothing and reports nothing to the callback.
		if (payload == null || payload.isEmpty()) {
		} else {

			// a given client id is used as the server url
			if (clientId != null && !clientId.isEmpty()) {
				// Here clientId is the full target URL, so the post uses an empty path.
				client = new AsyncNetworkClient(clientId, context,
						null, null);
				client.post("", payload, respObserver);

			} else {
				// post directly to be api
				String BASETEST_US = "https://us-stage-be-api.enroll-service.example";
				String BASE_US = "https://us-be-api.enroll-service.example";
				String BASE_EU = "https://eu-be-api.enroll-service.example";
				String BASETEST_EU = "https://eu-stage-be-api.enroll-service.example";
				String BASETEST_CN = "https://china-stage-be-api.enroll-service-cn.example";
				String BASE_CN = "https://cn-prod-bulk.bulk-service-cn.example";

				StringBuilder serverBuilder = new StringBuilder();
				// The region comes from this property, with "" when it is unset. CN picks the
				// China bases. Any other code goes through resolveCountryCode: US picks the US
				// bases and everything else picks EU; for example, "KR" with no marker in the
				// stored URL ends on EU. On engineering builds each region uses its BASETEST_
				// base.
				String countryCode = SemSystemProperties.get("ro.csc.countryiso_code","");
				String augmentedCountryCode = countryCode;

				if("CN".equalsIgnoreCase(countryCode)){
					if(DeviceUtils.isEngBuild()){
						serverBuilder.append(BASETEST_CN);
					}else{
						serverBuilder.append(BASE_CN);
					}
				} else {
					augmentedCountryCode = resolveCountryCode(context, countryCode);

					if(augmentedCountryCode.equalsIgnoreCase("US")) {
						if (DeviceUtils.isEngBuild()) {
							serverBuilder.append(BASETEST_US);
						} else {
							serverBuilder.append(BASE_US);
						}
					} else {
						if (DeviceUtils.isEngBuild()) {
							serverBuilder.append(BASETEST_EU);
						} else {
							serverBuilder.append(BASE_EU);
						}
					}
				}

				client = new AsyncNetworkClient(serverBuilder.toString(), context, null, null);
				client.post("/bulkenroll/v1/devices/logs", payload, respObserver);
			}
		}
	}

	// ***************************
	// Json to Object Converters
	// ***************************

	/**
	 * Converts the json response to a {@link ProfileContainer} object and sets to
	 * profileContainer
	 */
	public final void processProfileInfoResponse(String responseData) {

		try {

			// A null or empty body keeps the previous container, so getProfileContainer can still
			// return an older lookup's profiles.
			if (responseData == null || responseData.length() == 0) {
				Logger.debug(TAG, "ProfileInfo response null or empty");
				return;
			}

			// Parse profile from json
			Logger.debug(TAG, "Converting profileinfo to json");
			// A parse IOException is only logged and also leaves the previous container in place.
			ProfileContainer profiles = ServerUtils.parseJson(responseData, ProfileContainer.class);
			profileContainer = profiles;
			Logger.debug(TAG, "Converted" + profileContainer);

		} catch (IOException e) {
			Logger.debug(TAG, "processProfileInfoResponse: " + e.getMessage());
		}
	}

	// ***************************
	// Gateway Communication
	// ***************************

	public final void postProfileLookup(Map<String, String> params, String nonce, String blob) {

		// Successful replies are parsed into profileContainer before postSuccess runs. A 401 first
		// stores nonce and auk and may turn the code into 400.
		ResponseCallback respObserver = new ResponseCallback(NetworkOperation.GET_PROFILE, this,
				Looper.myLooper()) {

			@Override
			public void onFailure(Request httpRqst, IOException ex) {
				String message = ex != null ? ex.getMessage() : null;
				Logger.errorWithCause(GatewayManager.getTag(),
						"ProfileLookup :: error from async client: " + httpRqst.toString() + ", exception: " + message, ex);

				int returnCode = -1001;

				if (message != null && message.startsWith("[pinning]")) {
					returnCode = 8801;
				}

				super.postFailure(returnCode, message);
			}

			@Override
			public void onResponse(Response response) {
				int code;
				String responseBody = null;

				try {

					code = response.code();
					ResponseBody body = response.body();

					if (body != null) {
						responseBody = body.string();
					}

					if (response.isSuccessful()) {
						handleProfileResponse(GatewayManager.this, responseBody);
						super.postSuccess(code, responseBody);
					} else {
						if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
							code = handleNonceResponse(GatewayManager.this, responseBody, code);
						}
						super.postFailure(code, responseBody);
					}
				} catch (IOException e) {
					Logger.error(GatewayManager.getTag(), "IOException: " + e.getMessage());
					super.postFailure(-1, null);
				}

			}
		};

		// Attestation headers are added only when a nonce or blob is passed, which never happens
		// on lookups replayed by onSuccess.
		if(nonce != null) {
			client.addHeader("Attestation-Nonce", nonce);
		}
		if(blob != null) {
			client.addHeader("Attestation-Blob", blob);
		}
		// send Get to service
		client.get("/profiles", params, respObserver);
	}

	/**
	 * Static bridges that let the anonymous callbacks reach the instance that created them.
	 */
	public static void handleProfileResponse(GatewayManager gwm, String responseBody) {
		gwm.processProfileInfoResponse(responseBody);
	}

	public static int handleNonceResponse(GatewayManager gwm, String errorResponse, int responseCode) {
		return gwm.parseNonceAndAuk(errorResponse, responseCode);
	}

	/**
	 * The instance is created when getInstance first loads this holder class.
	 */
	public static class InstanceHolder {

		public static final GatewayManager instance = new GatewayManager();

		public static GatewayManager get() {
			return instance;
		}
	}
}
