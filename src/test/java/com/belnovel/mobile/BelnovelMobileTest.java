/*
 * Checks two parts of BelnovelMobile's set-up: initialize keeps the given Application as the
 * context and tells each listener added earlier exactly once, and APIClient refuses to update a
 * record that has no record ID, answering its listener before the call returns.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BelnovelMobileTest {

    @Test
    public void initializeHoldsTheContextAndTellsItsListeners() {
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger told = new AtomicInteger();
        // The listener is added before initialize, so it must be called by initialize itself
        // rather than on a later event.
        BelnovelMobile.getInstance().addListener(new BelnovelMobile.BelnovelMobileListener() {
            @Override
            public void onInitialized() {
                told.incrementAndGet();
            }
        });

        BelnovelMobile.getInstance().initialize(app);

        assertSame(app, BelnovelMobile.getApplicationContext());
        // Exactly one call shows that a single initialize does not notify a listener twice.
        assertEquals(1, told.get());
    }

    @Test
    public void updateWithoutRecordIDIsAnsweredWithTheStringResource() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        final ServerResponse[] answer = new ServerResponse[1];
        APIClientListener listener = new APIClientListener() {
            @Override
            public void recordResponse(com.belnovel.mobile.record.Record record, ServerResponse serverResponse) {
                answer[0] = serverResponse;
            }

            @Override
            public void multiRecordResponse(List<com.belnovel.mobile.record.Record> records, List<ServerResponse> serverResponses) {
            }

            @Override
            public void deleteRecordResponse(ServerResponse serverResponse) {
            }
        };

        // No server is started and the answer is read right after the call, so the refusal must
        // reach the listener on this thread before updateRecord returns; otherwise answer[0] would
        // still be null.
        new APIClient(new User("org", "user", "token")).updateRecord(new Weight(), listener);

        assertEquals("The record has no record ID.", answer[0].getErrors());
    }
}
