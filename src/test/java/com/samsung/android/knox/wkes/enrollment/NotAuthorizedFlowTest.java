/*
 * Enrolls a device that the bulk filters do not list. After fetching the certificate and filters
 * the flow sends nothing more, marks the check as done and shuts the app down.
 */
package com.samsung.android.knox.wkes.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import com.samsung.android.knox.wkes.core.Core;

import app.enrollment.EnrollmentUtils;
import host.AppHost;
import standin.StandInServer;

/** A device the bulk filters do not list: check done, idle (one flow a class: the app's process state lasts until it exits). */
@RunWith(RobolectricTestRunner.class)
public class NotAuthorizedFlowTest {
    @Test
    public void flow() throws Exception {
        StandInServer server = AppHost.enroll("src/test/resources/enroll/notauthorized", "src/test/resources/enroll/common");
        // No gateway lookup follows, since the filter decision ends enrollment before any profile
        // server is contacted.
        assertEquals(Arrays.asList("GET /service/umc/leafcert", "GET /bulkbucket/bulkenroll-filters-v2"), server.requests);
        assertFalse(EnrollmentUtils.isCheckRequired(AppHost.app()));
        assertNull(Core.getInstance());
    }
}
