/*
 * Runs APIClient's record calls against a local BelnovelAPIServer and checks both the answers
 * given to the listener and the rows the server holds. Each test starts a new server and passes
 * its URL to the client through the belnovel.api.url system property. Answers come back on another
 * thread, so every call goes through an Answer whose latch the test thread waits on. The call
 * helper runs one named operation and fails on any non-2xx code, and heldWeight insists on exactly
 * one stored weight, so each step of the first test must replace the row rather than add one.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stub.BelnovelAPIServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** C3 against the stand-in Belnovel API server. */
@RunWith(RobolectricTestRunner.class)
public class APIClientTest {
    private BelnovelAPIServer server;
    /**
     * JUnit builds this client with the test instance, before startServer sets the property, so
     * the tests only work if the URL is read when a call is made.
     */
    private final APIClient client = new APIClient(new User("org", "user", "token"));

    @Before
    public void startServer() throws IOException {
        server = new BelnovelAPIServer(0, "token");
        // Every test gets a new server with its own URL, so the property is set again before each
        // test.
        System.setProperty("belnovel.api.url", server.getURL());
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Stopping after every test means the next test starts with a server that holds no
        // records.
        server.stop();
    }

    @Test
    public void aRecordIsPostedUpdatedUpsertedAndDeleted() throws InterruptedException {
        Weight weight = new Weight();
        weight.setWeight(new BigDecimal("70.5"));
        // The posted answer keeps the activity ID sent and carries the record ID the server
        // assigned, which must match the single held row.
        Weight posted = (Weight) call(weight, "post").record;
        assertEquals(weight.getActivityID(), posted.getActivityID());
        assertEquals(posted.getRecordID(), heldWeight().get("record_id").getAsString());
        assertEquals(new BigDecimal("70.5"), heldWeight().get("weight").getAsBigDecimal());

        posted.setWeight(new BigDecimal("71"));
        assertEquals(new BigDecimal("71"), ((Weight) call(posted, "update").record).getWeight());
        assertEquals(new BigDecimal("71"), heldWeight().get("weight").getAsBigDecimal());

        // This fresh Weight has the posted activity ID but no record ID; the upsert finds the
        // stored row by activity ID, so it answers with the posted record ID and heldWeight still
        // sees a single row.
        Weight again = new Weight();
        again.setActivityID(posted.getActivityID());
        again.setWeight(new BigDecimal("72"));
        Answer upserted = call(again, "upsert");
        assertEquals(posted.getRecordID(), upserted.record.getRecordID());
        assertEquals(new BigDecimal("72"), heldWeight().get("weight").getAsBigDecimal());

        // The delete answer comes through deleteRecordResponse, which sets only response, so the
        // code is read from there.
        assertEquals(200, call(posted, "delete").response.getCode());
        assertTrue(server.getRecords("org", "user", "weight").isEmpty());
    }

    @Test
    public void severalRecordsOfOneTypeArePostedTogether() throws InterruptedException {
        ArrayList<Record> records = new ArrayList<Record>();
        records.add(new Weight());
        records.add(new Weight());
        Answer answer = new Answer();
        // Both records are of one type, so they go out as one batch and come back through
        // multiRecordResponse.
        client.postMultipleRecords(records, answer);

        answer.await();
        // An empty responses list marks a batch that was fully accepted; the two records come back
        // in order with distinct record IDs, and the second matches the server's second row.
        assertTrue(answer.responses.isEmpty());
        assertEquals(2, answer.records.size());
        assertNotEquals(answer.records.get(0).getRecordID(), answer.records.get(1).getRecordID());
        assertEquals(answer.records.get(1).getRecordID(), server.getRecords("org", "user", "weight").get(1).get("record_id").getAsString());
    }

    @Test
    public void anEmptyListIsAnsweredWithTheStringResource() throws InterruptedException {
        Answer answer = new Answer();
        // An empty list is refused with one response carrying this error text; the test still
        // awaits the latch because the answer arrives through the listener.
        client.postMultipleRecords(new ArrayList<Record>(), answer);

        assertEquals("The records are not valid.", answer.await().responses.get(0).getErrors());
    }

    private com.google.gson.JsonObject heldWeight() {
        List<com.google.gson.JsonObject> held = server.getRecords("org", "user", "weight");
        // Fails the step if a call added a row instead of changing the one already held.
        assertEquals(1, held.size());
        return held.get(0);
    }

    private Answer call(Record record, String call) throws InterruptedException {
        Answer answer = new Answer();
        // The ifs choose the APIClient method by name; an unknown name makes no call, so await
        // then fails with "no answer" after its timeout.
        if (call.equals("post")) client.postRecord(record, answer);
        if (call.equals("update")) client.updateRecord(record, answer);
        if (call.equals("upsert")) client.upsertRecord(record, answer);
        if (call.equals("delete")) client.deleteRecord(record, answer);
        answer.await();
        // Any code outside 200 to 299 fails the test, with the call's name and the server's error
        // text in the message.
        assertFalse(call + ": " + answer.response.getErrors(), answer.response.getCode() < 200 || answer.response.getCode() >= 300);
        return answer;
    }

    /** The answer of one call, which arrives on AndroidAsync's thread. */
    static class Answer implements APIClientListener {
        /**
         * A count of one means the first callback of any kind releases await, so each Answer
         * serves exactly one call; countDown before await returns also makes the plain fields
         * visible to the test thread.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        Record record;
        ServerResponse response;
        List<Record> records;
        List<ServerResponse> responses;

        @Override
        public void recordResponse(Record record, ServerResponse serverResponse) {
            this.record = record;
            response = serverResponse;
            done.countDown();
        }

        @Override
        public void multiRecordResponse(List<Record> records, List<ServerResponse> serverResponses) {
            this.records = records;
            responses = serverResponses;
            done.countDown();
        }

        @Override
        public void deleteRecordResponse(ServerResponse serverResponse) {
            response = serverResponse;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            // Waits at most 20 seconds and fails with "no answer" rather than blocking the test.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}
