/*
 * Keeps the signed-in user, a client built for that user, an in-memory queue of records bound for
 * the API, and per-peripheral key-value data. submitRecords adds records to the queue;
 * processQueue groups the pending ones by type and posts them through APIClient, with one
 * QueueListener per request. Each listener's answer removes records from the queue and the
 * listener from the in-flight set. setUser resets the client, abandons in-flight listeners and
 * empties the queue.
 */
package com.belnovel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belnovel.common.GsonUtil;
import com.belnovel.common.Log;
import com.belnovel.mobile.record.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user, the queue of records waiting to reach the Belnovel API, and the data kept
 * per Bluetooth peripheral. The user and the peripheral data outlive the process (shared
 * preferences); a new start of the app sees them once BelnovelMobile is initialised.
 */
public class Session {
    private static final String PREFERENCES = "com.belnovel.mobile.Session";
    private static final String USER_KEY = "user";
    private static final String PERIPHERAL_DATA_KEY = "peripheralData";

    private static Session instance;
    private static Log log = new Log(true);

    private User user;
    private APIClient apiClient;
    /** The listeners of the requests under way, held here because APIClient holds them weakly. */
    private final Set<QueueListener> sending = Collections.newSetFromMap(new ConcurrentHashMap<QueueListener, Boolean>());
    /**
     * Copy-on-write, so submitRecords and the listeners' removals can change it while another
     * thread iterates over a snapshot.
     */
    private final List<Record> queue = new CopyOnWriteArrayList<Record>();
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> peripheralData;

    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * The signed-in user, or null.
     */
    public synchronized User getUser() {
        // Restored from the JSON that setUser saved. While no application context exists,
        // preferences are null and the next call tries again.
        if (user == null) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null && preferences.contains(USER_KEY)) {
                user = GsonUtil.getInstance().fromJson(preferences.getString(USER_KEY, null), User.class);
            }
        }
        return user;
    }

    /**
     * Signs a user in, or out with null. Records queued for an earlier user are dropped.
     */
    public synchronized void setUser(User user) {
        this.user = user;
        // Cleared so getApiClient builds a new client for the new user.
        apiClient = null;
        // Abandoned listeners skip their queue removals, so late answers to the previous user's
        // requests cannot drop records queued for the new one.
        for (QueueListener listener : sending) {
            listener.abandon();
        }
        sending.clear();
        queue.clear();
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            if (user == null) {
                preferences.edit().remove(USER_KEY).apply();
            } else {
                preferences.edit().putString(USER_KEY, GsonUtil.getInstance().toJson(user)).apply();
            }
        }
    }

    /**
     * The client of the signed-in user; null without one.
     */
    public synchronized APIClient getApiClient() {
        if (apiClient == null && getUser() != null) {
            apiClient = new APIClient(getUser());
        }
        return apiClient;
    }

    /**
     * Keeps the records and sends them when the network is there.
     */
    public void submitRecords(List<Record> records) {
        queue.addAll(records);
        // Offline, the records only wait in the queue until processQueue runs again.
        if (NetworkStateReceiver.isNetworkAvailable(BelnovelMobile.getApplicationContext())) {
            processQueue();
        }
    }

    /**
     * The records kept for the API, oldest first.
     */
    public List<Record> getQueuedRecords() {
        return new ArrayList<Record>(queue);
    }

    /**
     * Sends the kept records that are not under way already, grouped by record type. The server's
     * answers drop what it took or refused; what failed on the way stays for the next try.
     */
    public synchronized void processQueue() {
        APIClient client = getApiClient();
        // Without a user there is no client, so nothing is sent and the queue is kept.
        if (client == null || queue.isEmpty()) {
            return;
        }
        // Records already in a request under way are skipped, so calling processQueue twice before
        // the answers arrive does not post the same record twice.
        Set<Record> underWay = new HashSet<Record>();
        for (QueueListener listener : sending) {
            underWay.addAll(listener.records);
        }
        // LinkedHashMap keeps the types in the order they first appear in the queue, and each list
        // keeps queue order.
        Map<Record.RecordType, ArrayList<Record>> byType = new LinkedHashMap<Record.RecordType, ArrayList<Record>>();
        for (Record record : queue) {
            if (underWay.contains(record)) {
                continue;
            }
            if (!byType.containsKey(record.getRecordType())) {
                byType.put(record.getRecordType(), new ArrayList<Record>());
            }
            byType.get(record.getRecordType()).add(record);
        }
        // For example, queue [A1, B1, A2] with types A and B gives one multi-record request [A1,
        // A2] and one single post for B1.
        for (ArrayList<Record> records : byType.values()) {
            QueueListener listener = new QueueListener(records);
            // Added before posting, so an answer that arrives at once still finds it to remove.
            sending.add(listener);
            if (records.size() == 1) {
                client.postRecord(records.get(0), listener);
            } else {
                client.postMultipleRecords(records, listener);
            }
        }
    }

    /**
     * Returns the live inner map for the peripheral, creating and storing an empty one on first
     * use. Changes to it reach preferences only when setDataForBluetoothPeripheral writes the
     * whole map.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> getDataForBluetoothPeripheralID(int peripheralID) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> data = getPeripheralData();
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> peripheral = data.get(peripheralID);
        if (peripheral == null) {
            peripheral = new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>();
            data.put(peripheralID, peripheral);
        }
        return peripheral;
    }

    public void setDataForBluetoothPeripheral(int peripheralID, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> data) {
        // Replaces that peripheral's entry, then serializes the entire map for all peripherals
        // with Java serialization and stores it as one Base64 string.
        getPeripheralData().put(peripheralID, data);
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(peripheralData);
                out.close();
                preferences.edit().putString(PERIPHERAL_DATA_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
            } catch (IOException e) {
                log.e(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> getPeripheralData() {
        if (peripheralData == null) {
            SharedPreferences preferences = getPreferences();
            if (preferences != null && preferences.contains(PERIPHERAL_DATA_KEY)) {
                try {
                    byte[] bytes = Base64.decode(preferences.getString(PERIPHERAL_DATA_KEY, ""), Base64.NO_WRAP);
                    peripheralData = (ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>>)
                            new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
                } catch (IOException | ClassNotFoundException e) {
                    // An unreadable stored value is logged and replaced by an empty map below,
                    // which the next set overwrites.
                    log.e(e);
                }
            }
            if (peripheralData == null) {
                peripheralData = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>>();
            }
        }
        return peripheralData;
    }

    /**
     * Null before BelnovelMobile.initialize has stored an application context; callers then skip
     * loading and saving.
     */
    private static SharedPreferences getPreferences() {
        Context context = BelnovelMobile.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The answer to one request: drops from the queue each record that the server took (it comes
     * back) or refused (a 4xx answer); records of a failed exchange (no answer, 5xx) stay.
     */
    private class QueueListener extends ConcurrentAPIClientListener {
        final List<Record> records;

        QueueListener(List<Record> records) {
            this.records = records;
        }

        @Override
        protected void safeRecordResponse(Record record, ServerResponse response) {
            // A single post's record is dropped on a 2xx code or on a code in APIClient's error
            // range. A null response or any other code leaves it queued. The listener leaves
            // sending in every case, so processQueue can post the record again.
            if (!isAbandoned() && response != null && (isSuccess(response.getCode()) || isRefused(response.getCode()))) {
                remove(response.getActivityID());
            }
            sending.remove(this);
        }

        @Override
        protected void safeMultiRecordResponse(List<Record> records, List<ServerResponse> responses) {
            // Abandoned by setUser, which already cleared the queue and sending, so nothing is
            // done.
            if (isAbandoned()) {
                return;
            }
            // Only codes in the refusal range remove records inside the loop; any other code sets
            // failed.
            boolean failed = false;
            for (ServerResponse response : responses) {
                if (isRefused(response.getCode()) && response.getActivityID() == null) {
                    // a refusal of the whole request, such as an expired token
                    queue.removeAll(this.records);
                } else if (isRefused(response.getCode())) {
                    remove(response.getActivityID());
                } else {
                    failed = true;
                }
            }
            // When no response set failed, each record returned in the answer's list is dropped by
            // its activity ID, and null entries are skipped.
            if (!failed) {
                for (Record record : records) {
                    if (record != null) {
                        remove(record.getActivityID());
                    }
                }
            }
            sending.remove(this);
        }

        @Override
        protected void safeDeleteRecordResponse(ServerResponse response) {
        }

        private boolean isSuccess(int code) {
            return code >= 200 && code < 300;
        }

        private boolean isRefused(int code) {
            return code >= APIClient.HTTP_ERROR_VALUE_MINIMUM && code <= APIClient.HTTP_ERROR_VALUE_MAXIMUM;
        }

        /**
         * Matches by activity ID, and a null ID matches nothing. Removing while iterating works
         * because the copy-on-write iterator walks a snapshot.
         */
        private void remove(String activityID) {
            for (Record record : queue) {
                if (record.getActivityID() != null && record.getActivityID().equals(activityID)) {
                    queue.remove(record);
                }
            }
        }
    }
}
