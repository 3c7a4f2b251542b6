/*
 * Unit checks for the rules the agent flows rely on: signature comparison, loading saved profiles
 * and finding those that use an agent, the install queue and its saved file, and a real
 * ContentTransferWorker download against the test server. Static state such as
 * ProfileStorage.profiles and InstallManager.installQueue is reset inside each test, since it
 * outlives a single test.
 */
package app.mdm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Bundle;

import com.samsung.android.knox.wkes.core.ProfileStorage;
import com.samsung.android.knox.wkes.install.InstallStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.fentenex.agent.AgentManager;
import app.install.InstallManager;
import app.security.PinningManager;
import app.transfer.ContentTransferWorker;
import app.transfer.ContentTransferResponseInfo;
import app.transfer.TransferListener;
import host.AppHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgentRulesTest {
    @Test
    public void signaturesCompareAsSets() {
        Signature a = new Signature("0a0b");
        Signature b = new Signature("0c0d");
        AgentManager agents = AgentManager.getInstance();
        // Order does not matter: {a, b} equals {b, a}.
        assertTrue(agents.compareSignatures(new Signature[] {a, b}, new Signature[] {b, a}));
        // Two empty arrays compare equal.
        assertTrue(agents.compareSignatures(new Signature[0], new Signature[0]));
        // Counts matter too, so {a} differs from {a, a} even though they hold the same signature.
        assertFalse(agents.compareSignatures(new Signature[] {a}, new Signature[] {a, a}));
        assertFalse(agents.compareSignatures(new Signature[] {a}, new Signature[] {b}));
        // A null first array gives false, not an exception.
        assertFalse(agents.compareSignatures(null, new Signature[] {b}));
    }

    @Test
    public void profileStorageLoadsProfileDatAndFindsProfilesByAgent() throws Exception {
        Context context = AppHost.app();
        ProfileStorage.profiles = new HashSet<>();
        // Before this test writes profile.dat, loadList returns -1.
        assertEquals(-1, ProfileStorage.loadList(context));

        ProfileStorage.Profile used = new ProfileStorage.Profile();
        used.id = "p-1";
        used.umcAgentPackageName = "com.samsung.android.knox.wkes.agent.one";
        ProfileStorage.Profile other = new ProfileStorage.Profile();
        other.id = "p-2";
        // The layout loadList reads is a count followed by that many serialized Profile objects;
        // here 2, then both profiles.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("profile.dat", Context.MODE_PRIVATE))) {
            out.writeInt(2);
            out.writeObject(used);
            out.writeObject(other);
        }
        ProfileStorage.profiles = new HashSet<>();
        // After a successful load it returns 0 and the set holds both profiles.
        assertEquals(0, ProfileStorage.loadList(context));
        assertEquals(2, ProfileStorage.profiles.size());
        // Profiles are matched by umcAgentPackageName; the second profile never set it, so only
        // one matches, and an unused package gives an empty result.
        assertEquals(1, ProfileStorage.getProfilesByAgent(context, "com.samsung.android.knox.wkes.agent.one").size());
        assertTrue(ProfileStorage.getProfilesByAgent(context, "com.samsung.android.knox.wkes.agent.two").isEmpty());
    }

    @Test
    public void installQueueKeepsOneEntryAUrlAndStoresIt() throws Exception {
        InstallManager.installQueue = new ArrayList<>();
        InstallStorage.InstallAppInfo first = new InstallStorage.InstallAppInfo("https://cdn.example/a.apk", "a.apk", 2, 3);
        assertTrue(InstallManager.enqueue(first));
        // The queue is keyed by URL alone: a second entry with the same URL but another file name
        // is refused.
        assertFalse(InstallManager.enqueue(new InstallStorage.InstallAppInfo("https://cdn.example/a.apk", "b.apk", 2, 3)));
        assertFalse(InstallManager.enqueue(null));
        // findInQueue returns the queued instance itself, which is why assertSame holds.
        assertSame(first, InstallManager.findInQueue("https://cdn.example/a.apk"));
        assertNull(InstallManager.findInQueue("https://cdn.example/b.apk"));

        InstallStorage.InstallAppInfo update = new InstallStorage.InstallAppInfo("https://cdn.example/a.apk", "a.apk", 2, 3);
        update.retryCount = 2;
        update.state = 1;
        // The queued entry with the same URL takes the new retryCount, and the queue is saved with
        // the new state.
        InstallManager.updateQueueEntry(update);
        assertEquals(2, first.retryCount);

        // installOpt.dat uses the same layout: a count, here 1, then each entry.
        try (ObjectInputStream in = new ObjectInputStream(AppHost.app().openFileInput("installOpt.dat"))) {
            assertEquals(1, in.readInt());
            InstallStorage.InstallAppInfo read = (InstallStorage.InstallAppInfo) in.readObject();
            assertEquals("a.apk", read.fileName);
            assertEquals(1, read.state);
        }
    }

    @Test
    public void transferCapturesAskedHeadersAndReportsFailures() throws Exception {
        AppHost.boot();
        StandInServer server = AppHost.startServer("src/test/resources/enroll/agent,src/test/resources/enroll/common");
        try {
            // The certificates are fetched and saved before any transfer, since configureTls
            // builds its trust managers from PinningManager.
            assertTrue(PinningManager.getInstance().queryAndSaveCertificates());
            File target = new File(AppHost.app().getFilesDir(), "agent.apk");
            AtomicReference<String> outcome = new AtomicReference<>();
            AtomicReference<ContentTransferResponseInfo> result = new AtomicReference<>();
            TransferListener listener = new TransferListener() {
                public void onSuccess(ContentTransferResponseInfo info) { result.set(info); outcome.set("success"); }
                public void onFailure(ContentTransferResponseInfo info) { result.set(info); outcome.set("failure"); }
                public void onProgress(long jobId, long bytesTransferred, long totalBytes) { }
                public void onStart(long jobId) { }
            };

            ContentTransferWorker transfer = new ContentTransferWorker(AppHost.app(), 1, listener);
            // Only ETag is tagged, so Last-Modified stays out of extras even when the reply
            // carries it.
            transfer.addTag("ETag");
            transfer.download(target.getPath(), "https://cdn.example/agents/mdm.apk");
            // Results are posted to the starting thread's Looper, so the test waits for the
            // listener instead of asserting right after download returns.
            assertTrue(AppHost.runUntil(() -> outcome.get() != null, 20000));
            assertEquals("success", outcome.get());
            Bundle extras = result.get().getExtras();
            assertEquals("\"agent-3\"", extras.getString("ETag"));
            assertNull(extras.getString("Last-Modified"));
            // destFile is added to extras on success and equals the path passed to download.
            assertEquals(target.getPath(), extras.getString("destFile"));
            assertEquals(2466, target.length());

            outcome.set(null);
            // A new worker on the same path: get first deletes the file from the first download,
            // and the 404 reply writes nothing.
            new ContentTransferWorker(AppHost.app(), 2, listener).download(target.getPath(), "https://cdn.example/agents/missing.apk");
            assertTrue(AppHost.runUntil(() -> outcome.get() != null, 20000));
            assertEquals("failure", outcome.get());
            // A reply outside 200 to 299 is reported through onFailure carrying the HTTP code
            // itself.
            assertEquals(404, result.get().status);
        } finally {
            server.stop();
        }
    }
}
