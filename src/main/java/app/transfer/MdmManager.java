/*
 * Enrolls the device with an MDM server. buildDevice turns a looked-up ProfileInfo, an email, a
 * credential and the device's identifier lists into a Device. enrollDeviceOperation posts that
 * Device as JSON to /devices under the static baseUrl, so setBaseUrl must run first. Except for
 * REGISTER_DEVICE, the response callback stores the parsed Device, and it replaces error statuses
 * with the body's "code" value. getAgentUrls later reads agent URLs from that stored device.
 */
package app.transfer;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;
import com.samsung.android.knox.wkes.models.mdm.Agent;
import com.samsung.android.knox.wkes.models.mdm.Device;
import com.samsung.android.knox.wkes.models.mdm.DeviceInfo;
import com.samsung.android.knox.wkes.server.NetworkOperation;

import app.logging.DeviceUtils;
import app.logging.Logger;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MdmManager extends CallbackRegistry {

	
	public static String TAG = "WKES:MDMManager";
	public AsyncNetworkClient client = null;
	public Device device = null;
	/**
	 * Static, so setBaseUrl on any instance changes it for all of them. It is read each time a
	 * request is built.
	 */
	public static String baseUrl;
	/**
	 * Rebuilt on every getAgentUrls call.
	 */
	public List<String> agentUrls = null; // Urls from the server

	public static String getTag() {
		return TAG;
	}

	public static MdmManager getInstance() {
		return InstanceHolder.get();
	}

	/**
	 * Checks if the passed in exception is related to a pinning failure
	 * 
	 * @param ex
	 *            - the exception
	 * @return - boolean true or false
	 */
	public final boolean isPinningFailure(IOException ex) {
		// An exception with a null message is not a pinning failure; ex itself must be non-null.
		String message = ex.getMessage();
		return (message != null && message.startsWith("[pinning]"));
	}

	public void enrollDevice(ProfileInfo profile, Context context, String emailAddress, String progAuth,
							 boolean ztheOptional) {
		// Shortcut to enrollDeviceOperation with ENROLL_DEVICE.
		enrollDeviceOperation(profile, context, emailAddress, progAuth, ztheOptional,
				NetworkOperation.ENROLL_DEVICE);
	}

	public final void enrollDeviceOperation(ProfileInfo profile, Context context, String emailAddress,
									   String progAuth, boolean ztheOptional, NetworkOperation operation) {

		ResponseCallback respCB = new ResponseCallback(operation, this, Looper.myLooper()) {

			@Override
			public void onFailure(Request httpRqst, IOException ex) {

				Logger.errorWithCause(MdmManager.getTag(),
						operation + "onFailure :: error from async client: " + httpRqst.toString() + ", exception : "
								+ ex.getMessage(),
						ex);
				// -1001 stands for a failure with no response; 8801 replaces it for pinning
				// failures.
				int returnCode = -1001;

				if (isPinningFailure(ex)) {
					returnCode = 8801;
				}

				super.postFailure(returnCode, ex.getMessage());
			}

			@Override
			public void onResponse(Response response) {
				int code;
				String responseBody = null;
				try {
					code = response.code();
					Logger.info(MdmManager.getTag(), operation + "onResponse - code : " + code);
					ResponseBody body = response.body();

					if (body != null) {
						responseBody = body.string();
					}
					if (!response.isSuccessful()) {
						// The HTTP status is replaced by the body's integer "code" when there is
						// one; for example, a 400 with {"code": 4012} is posted as 4012.
						code = handleErrorCode(MdmManager.this, code, responseBody);
						super.postFailure(code, responseBody);
					} else {
						// REGISTER_DEVICE replies are not parsed, so device keeps its earlier
						// value. For other operations, a body that cannot be parsed into a Device
						// is posted as a failure with the success status.
						boolean status = true;
						if (operation != NetworkOperation.REGISTER_DEVICE)
							status = handleEnrollResponse(MdmManager.this, profile.getId(), responseBody);

						if (status)
							super.postSuccess(code, responseBody);
						else
							super.postFailure(code, responseBody);
					}
				} catch (IOException e) {
					Logger.error(MdmManager.getTag(), "IOException" + e.getMessage());
					super.postFailure(-1, null);
				}
			}
		};

		// Exceptions thrown here are logged and posted as a failure.
		try {
			Device enrollDevice = buildDevice(profile, context, emailAddress, progAuth, ztheOptional);
			String jsonObject = ServerUtils.toJson(enrollDevice);
			// Logged only on engineering builds; the JSON carries the credential and the device
			// identifier lists.
			if (DeviceUtils.isEngBuild())
				Logger.debug(TAG, operation + ":Json request:" + jsonObject);
			// A new client is built on each call from the static baseUrl.
			client = new AsyncNetworkClient(baseUrl, context, null, null);
			client.post("/devices", jsonObject, respCB);
		} catch (IOException e) {
			Logger.error(TAG, "enrolldevice failed: " + Logger.stackTraceToString(e));
			respCB.postFailure(-1, null);
		} catch (NullPointerException wke) {
			Logger.error(TAG, "NullPointerException" + wke.getMessage());
			respCB.postFailure(-1, null);
		}
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Returns the normalized primary agent URL, followed by each secondary agent with a non-empty
	 * href. Returns an empty list when device, management, agent or the primary href is missing;
	 * secondary agents are then not read.
	 */
	public List<String> getAgentUrls() {
		agentUrls = new ArrayList<>();
		if (device == null)
			return agentUrls;

		if (device.getManagement() == null || device.getManagement().getAgent() == null)
			return agentUrls;

		if (device.getManagement().getAgent().getHref() == null
				|| device.getManagement().getAgent().getHref().isEmpty()) {
			return agentUrls;
		}

		String url = device.getManagement().getAgent().getHref();
		url = ServerUtils.normalizeServerUrl(url);
		agentUrls.add(url);

		for (Agent agent : device.getManagement().getSecondaryAgents()) {
			if (agent.getHref() != null && !agent.getHref().isEmpty()) {
				url = agent.getHref();
				url = ServerUtils.normalizeServerUrl(url);
				agentUrls.add(url);
			}
		}
		return agentUrls;
	}

	// ***************************
	// Json to Object Converters
	// ***************************

	public static boolean handleEnrollResponse(MdmManager mdm, String requestBody, String responseBody) {
		return mdm.processEnrollDeviceResponse(requestBody, responseBody);
	}

	public static int handleErrorCode(MdmManager mdm, int responseCode, String responseBody) {
		return mdm.parseErrorCode(responseCode, responseBody);
	}

	/**
	 * Returns the body's integer "code" field. Falls back to the given HTTP code when the body is
	 * not JSON or lacks that field; for example, a 500 with an HTML body stays 500.
	 */
	public final int parseErrorCode(int code, String jsonData) {
		try {
			JSONObject ids = new JSONObject(jsonData);
			code = ids.getInt("code");
		} catch (JSONException e) {
			Logger.debug(TAG, "No value found for the JSON string");
		}
		return code;
	}

	public void setBaseUrl(String url) {
		baseUrl = url;
	}

	/**
	 * Returns null for a null profile. Otherwise it sets a fixed name, description and ENROLLING
	 * status and an empty certificate. It uses the profile's scheme when the profile has
	 * authentication, progAuth as the credential, and the profile's href, group and the email for
	 * enrollment.
	 */
	public final Device buildDevice(ProfileInfo profile, Context context, String emailAddress,
							   String progAuth, boolean ztheOptional) {

		if (profile == null) {
			Logger.error(TAG, "Please do Profile lookup to get profile before enrolling device");
			return null;
		}

		Device enrollDevice = new Device();
		enrollDevice.setName("Generic Device");
		enrollDevice.setDescription("Generic Device Description");
		Logger.trace(TAG, profile.getEnrollment() + ":" + profile.getManagement());

		// set certificate here
		Device.Certificate certificate = new Device.Certificate();
		enrollDevice.setCertificate(certificate);

		Device.Authentication authentication = new Device.Authentication();
		if (profile.getAuthentication() != null) {
			authentication.setScheme(profile.getAuthentication().getScheme());
		}
		authentication.setCredential(progAuth);
		enrollDevice.setAuthentication(authentication);

		// Enrollment setting
		Device.Enrollment enrollment = new Device.Enrollment();
		Device.Enrollment.Profile enrollmentProfile = new Device.Enrollment.Profile();
		enrollmentProfile.setHref(profile.getHref());
		enrollment.setEmailAddress(emailAddress);
		enrollment.setProfile(enrollmentProfile);
		enrollment.setGroup(profile.getGroupName());
		enrollDevice.setEnrollment(enrollment);

		// The default device info gets an empty push id and the merged identifier list, IMEIs
		// first, with a null list skipped.
		DeviceInfo deviceInfo = DeviceInfo.getDefaultDeviceInfo(context);
		deviceInfo.setPushId("");

		List<String> imeiList = DeviceUtils.getImeiList(context, false);
		List<String> meiList = DeviceUtils.getMeidList(context, false);
		List<String> combinedList = new ArrayList<>();

		if (null != imeiList)
			combinedList.addAll(imeiList);
		if (null != meiList)
			combinedList.addAll(meiList);

		deviceInfo.setMeiList(combinedList);

		enrollDevice.setProfile(deviceInfo);

		enrollDevice.setStatus("ENROLLING");

		return enrollDevice;
	}

	// ***************************
	// Json to Object Converters
	// ***************************

	/**
	 * Converts the json response to Device and sets to the internal field
	 */
	public final boolean processEnrollDeviceResponse(String requestBody, String responseData) {
		// An empty body counts as success and leaves device unchanged. Any exception during
		// parsing or printing returns false; by then device may already hold the new empty Device.
		Logger.debug(TAG, "processEnrollDeviceResponse");
		try {

			if (responseData == null || responseData.length() == 0) {

				Logger.debug(TAG, "EnrollDevice response null or empty");
				return true;
			}

			// Parse device from json
			device = new Device();
			device = ServerUtils.parseJson(responseData, Device.class);

			device.printDevice();
			Logger.trace(TAG,
					"1 processEnrollDeviceResponse:" + device + ":" + device.getId() + ":" + device.getProfile());

			return true;

		} catch (Exception e) {
			Logger.debug(TAG, "processEnrollDeviceResponse: " + e.getMessage());
			return false;
		}
	}

	public static class InstanceHolder {

		/**
		 * Created when getInstance first loads this holder class.
		 */
		public static final MdmManager instance = new MdmManager();

		public static MdmManager get() {
			return instance;
		}
	}

}
