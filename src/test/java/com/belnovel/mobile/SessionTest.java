/*
 * Exercises Session: a signed-in user kept across a newly built Session, records queued while
 * offline and sent once the network returns, and records the server refuses being dropped from the
 * queue. Robolectric's ConnectivityManager shadow turns the network off and on, and a connectivity
 * broadcast, delivered by idling the main looper, tells the Session. Server answers arrive on
 * another thread, so the tests poll getQueuedRecords with short sleeps up to a limit. startAgain
 * clears the static instance so that the next getInstance builds a new Session, much as a restart
 * of the app would.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.BelnovelAPIServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;

/** C2 and C4: the signed-in user and the queue of the Session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void aSignedInUserOutlivesTheProcessUntilSignedOut() throws Exception {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().setUser(new User("org", "user", "token"));
        // The newly built Session still returns the user, so setUser must keep it in storage
        // beyond the Session object.
        startAgain();
        assertEquals("token", Session.getInstance().getUser().getAccessToken());

        // Setting null signs out, and the next Session then finds no stored user.
        Session.getInstance().setUser(null);
        startAgain();
        assertNull(Session.getInstance().getUser());
    }

    @Test
    public void recordsKeptOfflineAreSentWhenTheNetworkComesBack() throws Exception {
        BelnovelAPIServer server = new BelnovelAPIServer(0, "token");
        System.setProperty("belnovel.api.url", server.getURL());
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
            // With no active network, submitted records are held in the queue rather than sent.
            network.setActiveNetworkInfo(null);
            BelnovelMobile.getInstance().initialize(app);
            Session.getInstance().setUser(new User("org", "user", "token"));

            Session.getInstance().submitRecords(Arrays.<Record>asList(new Weight(), new Weight(), new Biometrics()));
            // All three records stay queued, of two different types.
            assertEquals(3, Session.getInstance().getQueuedRecords().size());

            network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The shadow's new network alone changes nothing; this broadcast, with no-connectivity
            // false, is what the Session reacts to.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            // Runs the broadcast delivery queued on the main looper; without it the Session never
            // learns that the network is back.
            shadowOf(Looper.getMainLooper()).idle();

            // the queue empties as the server's answers arrive on AndroidAsync's thread
            for (int i = 0; i < 200 && !Session.getInstance().getQueuedRecords().isEmpty(); i++) {
                // Up to 200 sleeps of 100 ms, about 20 seconds, before the assertions below fail.
                Thread.sleep(100);
            }
            assertTrue(Session.getInstance().getQueuedRecords().isEmpty());
            // The server keeps rows per record type, so the two Weights and the one Biometrics are
            // counted apart.
            assertEquals(2, server.getRecords("org", "user", "weight").size());
            assertEquals(1, server.getRecords("org", "user", "biometrics").size());

            // online, a record already under way is not sent again with the next one
            Session.getInstance().submitRecords(Arrays.<Record>asList(new Weight()));
            // Two one-record submits in a row: the server must end with 4 weights, not 5, so the
            // first weight, still under way when the second is submitted, goes out only once.
            Session.getInstance().submitRecords(Arrays.<Record>asList(new Weight()));
            for (int i = 0; i < 200 && !Session.getInstance().getQueuedRecords().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(4, server.getRecords("org", "user", "weight").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recordsRefusedTogetherLeaveTheQueue() throws Exception {
        BelnovelAPIServer server = new BelnovelAPIServer(0, "token");
        System.setProperty("belnovel.api.url", server.getURL());
        try {
            BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
            // The server accepts only "token", so every call made for this user is refused with
            // 401.
            Session.getInstance().setUser(new User("org", "user", "expired"));

            // online: the single Biometrics and the two Weights are each answered 401
            Session.getInstance().submitRecords(Arrays.<Record>asList(new Biometrics(), new Weight(), new Weight()));
            // Polls for up to about 10 seconds, 100 sleeps of 100 ms.
            for (int i = 0; i < 100 && !Session.getInstance().getQueuedRecords().isEmpty(); i++) {
                Thread.sleep(100);
            }
            // An empty queue shows that records refused with 401, both the lone Biometrics and the
            // two Weights sent together, are removed rather than kept for another try.
            assertTrue(Session.getInstance().getQueuedRecords().isEmpty());
        } finally {
            server.stop();
        }
    }

    /** A new start of the app: the Session is built afresh. */
    private static void startAgain() throws Exception {
        // Reads the private static field "instance" by reflection and sets it to null, so the next
        // getInstance builds a new Session.
        Field instance = Session.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
