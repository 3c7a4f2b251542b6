/*
 * Contract for the party driving enrollment: it supplies profile name, service type and server
 * URL, tracks enrolled state and profile id, and receives the profile request with its nonce and
 * enrollment token.
 */
package app.enrollment;

import android.os.Bundle;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;

public interface EnrollmentCallback {

    String getProfileName();

    ServerConstants.SERVICE_TYPE getServiceType();

    boolean isEnrolled();

    void requestProfile(ProfileInfo info, String nonce, String enrollmentToken, Bundle params);

    void setProfileId(String pid);

    void setEnrolledState(Boolean state);

    String getServerUrl();
}
