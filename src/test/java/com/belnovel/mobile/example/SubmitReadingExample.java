package com.belnovel.mobile.example;

import static org.junit.Assert.assertEquals;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.BelnovelAPIServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Collections;

/**
 * The SDK's example: an app initialises the SDK, signs its user in and submits a reading, which
 * arrives at the stand-in Belnovel API server (stubs/api-server). Runs under Robolectric:
 * mvn -B test -Dtest=SubmitReadingExample
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitReadingExample {

    @Test
    public void submitAReading() throws Exception {
        BelnovelAPIServer server = new BelnovelAPIServer(0, "example-token");
        System.setProperty("belnovel.api.url", server.getURL());

        // the app's part
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().setUser(new User("example-org", "example-user", "example-token"));
        Weight reading = new Weight();
        reading.setWeightWithUnit(new BigDecimal("154.3"), Unit.Weight.Pounds);
        Session.getInstance().submitRecords(Collections.<Record>singletonList(reading));

        // the reading arrives at the server
        for (int i = 0; i < 200 && !Session.getInstance().getQueuedRecords().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("The server holds " + server.getRecords("example-org", "example-user", "weight"));
        assertEquals(1, server.getRecords("example-org", "example-user", "weight").size());
        server.stop();
    }
}
