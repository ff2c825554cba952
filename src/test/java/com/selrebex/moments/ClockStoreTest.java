/*
 * Robolectric tests for the SDK clock and local persistence. The first runs a full connection
 * against stub NTP and backend servers and checks that the synced clock, not the device's, stamps
 * trail nodes. It then checks that an unanswered sync and an unsynchronized server both fall back
 * to device time. The others check LocalStore's round trip, deletion, file descriptors and removal
 * of unreadable files, and that ConnectionResult reads only parcels of its own version.
 */
package com.selrebex.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.os.Parcel;

import com.selrebex.moments.ntp.NtpState;
import com.selrebex.moments.ntp.NtpSyncTask;
import com.selrebex.moments.store.LocalStore;
import com.selrebex.stubs.AndroidHost;
import com.selrebex.stubs.Device;
import com.selrebex.stubs.NtpStub;
import com.selrebex.stubs.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClockStoreTest {
    /**
     * One hour in milliseconds, used for the stub server's offset and the expected lead.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    public void theServiceClockFollowsTheNtpServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend backend = new StubBackend(0, app.getPackageName());
        // The test expects the synced clock to lead device time by the five hours given to this
        // stub on port 123.
        NtpStub ntp = new NtpStub(123, 5 * HOUR);
        try {
            AndroidHost.prepare(app, backend.url(), "127.0.0.1");
            MomentsClient.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
            Device.agreeToPrivacyPolicy();
            // The clock belongs to the started tracker; its sync runs asynchronously, hence the
            // wait below.
            final NtpState clock = AndroidHost.startServices(app).tracker.clock;
            Device.await("the sync", () -> clock.syncedTime != 0);
            // The 5-second tolerance absorbs the time between the sync and this read.
            assertEquals(5 * HOUR, clock.currentTimeMillis() - System.currentTimeMillis(), 5000);

            Device.feed(app, Device.location(LocationManager.GPS_PROVIDER, 0.5, 0.5));
            Device.passMinute();
            Device.await("the node", () -> backend.nodes(AndroidHost.DEVICE_ID).size() == 1);
            String hour = new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.US).format(new Date(clock.currentTimeMillis()));
            // Only the hour prefix is compared, and device time would be five hours off, so a
            // match shows the node's time came from the synced clock.
            assertTrue(backend.nodes(AndroidHost.DEVICE_ID).get(0).contains("\"time\":\"" + hour));
        } finally {
            // The stub must stop here, because a socket below binds the same port 123.
            ntp.stop();
            backend.stop();
        }

        // With no server answering, the device's time is taken.
        final NtpState unsynced = new NtpState(new String[]{"127.0.0.1"});
        // Half a second instead of the default 3000 ms keeps the unanswered wait short.
        unsynced.timeoutMillis = 500;
        // Even without an answer, syncedTime becomes nonzero, so the wait ends, and
        // currentTimeMillis then stays within 5 seconds of device time.
        new NtpSyncTask(unsynced).execute();
        Device.await("the fallback", () -> unsynced.syncedTime != 0);
        assertEquals(System.currentTimeMillis(), unsynced.currentTimeMillis(), 5000);

        // Nor from a server that is not synchronized: stratum 0 and no times.
        final DatagramSocket unsynchronized = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        // Answers exactly one request with a 48-byte reply whose bytes after the first are all
        // zero, then ends; the IOException on close is swallowed.
        new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                unsynchronized.receive(request);
                byte[] reply = new byte[48];
                reply[0] = 0x1C;
                // The reply goes back to the address the request came from.
                unsynchronized.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }).start();
        final NtpState refused = new NtpState(new String[]{"127.0.0.1"});
        // The answering thread already runs, so this request gets the zeroed reply; the test
        // expects a fallback to device time, not adoption of the reply.
        new NtpSyncTask(refused).execute();
        Device.await("the fallback", () -> refused.syncedTime != 0);
        // Closed only after the sync, so the thread had the chance to answer first.
        unsynchronized.close();
        assertEquals(System.currentTimeMillis(), refused.currentTimeMillis(), 5000);
    }

    @Test
    public void localStoreKeepsParcelablesAndDropsCorruptOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStore store = new LocalStore(app);
        store.store(new ConnectionResult(403), "results", "last");
        // Same group and name as above but index 2; the store keeps the two entries apart.
        store.store(new ConnectionResult(500), "results", "last", 2);

        // String.valueOf turns a null load into "null", so a missing entry fails with a readable
        // mismatch.
        assertEquals("ConnectionResult{status=403}", String.valueOf(store.load("results", "last")));
        assertEquals("ConnectionResult{status=500}", String.valueOf(store.load("results", "last", 2)));
        // Deleting index 2 must leave the unindexed entry, which is checked just below.
        store.delete("results", "last", 2);
        assertNull(store.load("results", "last", 2));
        assertEquals("ConnectionResult{status=403}", String.valueOf(store.load("results", "last")));
        // Loads leave no file open.
        int open = new File("/proc/self/fd").list().length;
        // A hundred loads that each leaked a descriptor would push the count far past the
        // tolerance of 10 left for unrelated descriptors.
        for (int i = 0; i < 100; i++) {
            store.load("results", "last");
        }
        assertEquals(open, new File("/proc/self/fd").list().length, 10);

        // The parcel starts with a class name that no Parcelable has.
        Parcel unknown = Parcel.obtain();
        unknown.writeString("com.selrebex.NoSuchParcelable");
        // The store keeps group results and name broken in this file, as the load below shows.
        try (FileOutputStream out = app.openFileOutput("results$broken", 0)) {
            out.write(unknown.marshall());
        }
        // Unreadable content loads as null instead of throwing, and the store removes the file.
        assertNull(store.load("results", "broken"));
        assertFalse(Arrays.asList(app.fileList()).contains("results$broken"));
    }

    @Test
    public void connectionResultSurvivesAParcelOfItsVersionOnly() {
        Parcel parcel = Parcel.obtain();
        new ConnectionResult(403).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read the parcel from its start.
        parcel.setDataPosition(0);
        assertEquals("ConnectionResult{status=403}", ConnectionResult.CREATOR.createFromParcel(parcel).toString());

        Parcel other = Parcel.obtain();
        // The leading 2 is the format version, as the message asserted below shows.
        new ConnectionResult(2, 200, null).writeToParcel(other, 0);
        other.setDataPosition(0);
        try {
            ConnectionResult.CREATOR.createFromParcel(other);
            // This is inside the try but isn't caught by the IllegalArgumentException handler, so
            // it fails the test if version 2 is read.
            throw new AssertionError("version 2 was read");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unsupported version: 2", expected.getMessage());
        }
    }
}
