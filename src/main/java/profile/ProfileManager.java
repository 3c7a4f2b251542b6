/*
 * Filters a list of gateway profiles down to the bulk-enrollment entries that are not device-owner
 * profiles, and exposes the result. The constructor filters its own copy of the input, so later
 * changes to the caller's list do not reach it.
 */
package profile;

import com.samsung.android.knox.wkes.constants.ServerConstants;
import com.samsung.android.knox.wkes.models.gateway.ProfileInfo;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

    /**
     * Filled by adjustProfiles, which appends without clearing, so a second call adds the matches
     * again.
     */
    public List<ProfileInfo> profiles = new ArrayList<>();
    /**
     * Stays null, and profiles stays empty, when the constructor gets null.
     */
    public List<ProfileInfo> inputProfiles;

    public ProfileManager(List<ProfileInfo> profiles) {
        if (profiles != null) {
            inputProfiles = new ArrayList<>(profiles);
            adjustProfiles(inputProfiles);
        }
    }

    // Keeps only bulk-enrollment profiles that are not for a device owner
    public final void adjustProfiles(List<ProfileInfo> inputProfiles) {
        for (ProfileInfo inputProfile : inputProfiles) {
            if (ServerConstants.SERVICE_TYPE.myValue(inputProfile.getBulkEnrollment().getServiceType()) == ServerConstants.SERVICE_TYPE.BE) {
                if (!inputProfile.getBulkEnrollment().isDeviceOwner())
                    profiles.add(inputProfile);
            }
            // Runs once per input profile and logs the count kept so far.
            Logger.info("WKES:ProfileManager", "adjustProfile - profile size : " + profiles.size());
        }
    }

    public List<ProfileInfo> getProfiles() {
        return this.profiles;
    }


}
