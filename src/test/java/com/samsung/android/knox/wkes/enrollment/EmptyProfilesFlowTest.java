/*
 * Enrolls with a server that returns no profiles. The flow stops at the profile GET, marks the
 * check as done and shuts the app down without registering the device.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** An empty profile list: check done, idle (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class EmptyProfilesFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/emptyprofiles", "src/test/resources/enroll/common");
        assertEquals("GET /v2/profiles", server.requests.get(server.requests.size() - 1));
        // Unlike a connection failure, an empty answer clears the check-required flag, so no retry
        // is owed.
        assertFalse(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
