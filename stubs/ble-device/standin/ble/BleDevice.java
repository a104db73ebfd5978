/* Stand-in for a Bluetooth LE peripheral, for tests under Robolectric (described in the class comment below). */
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for a Bluetooth LE peripheral (a medical device), for tests under Robolectric 4.18.1.
 * Not a real device and not part of the SDK: it plays one peripheral through Robolectric's
 * Bluetooth shadows, so the SDK's own scanner (Nordic's BluetoothLeScannerCompat, which uses
 * android.bluetooth.le.BluetoothLeScanner) finds it and RxAndroidBle's GATT connection talks to it.
 *
 * <pre>
 * BleDevice d = new BleDevice("00:11:22:33:44:55", "Thermo 1")   // address, advertised name
 *     .advertise("1809")                       // service UUIDs in the advertisement (16-bit or full)
 *     .manufacturerData(0x3D98, bytes)         // optional manufacturer specific data
 *     .characteristic("1809", "2A1C", BleDevice.INDICATE)  // service, characteristic, properties
 *     .onSubscribe("2A1C", m1, m2)             // values sent once notifications/indications are enabled
 *     .onWrite("2A52", "2A18", r1, r2)         // next write to 2A52 answers r1, r2 on 2A18 (a queue: one reply a write)
 *     .onWrite("2A52", new String[]{"2A18", "2A52"}, r1, r2)  // same, r1 on 2A18 and r2 on 2A52
 *     .disconnectAfterSubscribe()              // drops the link after the values sent on subscription
 *     .disconnectAfterSubscribe("2A1C")        // same, after the subscription to that characteristic only
 *     .onFirstSubscribe("2A1C", m1)            // as onSubscribe, after the first enabling write only
 *     .onSubscribe("2A35", new String[]{"2A2B", "2A35"}, t, m)  // as onSubscribe, t on 2A2B and m on 2A35
 *     .readValues("2A25", v1, v2);             // values for successive reads (the last one repeats)
 * d.show();                                    // now in the scan results (adapter must be on)
 * d.showToRunningScans();                      // sent to the scans running now only, not kept
 * d.notify("2A1C", value);                     // a notification/indication on demand
 * d.written("2A52");                           // every value the SDK wrote to that characteristic
 * d.bond();                                    // bond with the phone (BOND_STATE_CHANGED broadcast); with
 *                                              // @Config(shadows = BleDevice.Bonding.class) createBond() does it
 * d.disconnect();                              // the peripheral drops the link
 * BleDevice.await(() -> done, 5000);           // runs the main looper until done or timeout
 * BleDevice.await(() -> done, 5000, 100);      // same, the looper's clock moving 100 ms each 10 ms
 * </pre>
 * A characteristic with NOTIFY or INDICATE gets its 2902 descriptor. Answers and subscription
 * values go out 20 ms apart from a device thread, as a peripheral sends them after the
 * phone's request.
 */
public class BleDevice {
    public static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    public static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    public static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    public static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private static final UUID CCCD = uuid("2902");
    private static final Map<String, BleDevice> DEVICES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long DELAY_MS = 20;

    private final String name;
    private final BluetoothDevice device;
    private final List<UUID> advertised = new ArrayList<>();
    private final Map<Integer, byte[]> manufacturerData = new LinkedHashMap<>();
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<UUID, List<byte[]>> onSubscribe = new LinkedHashMap<>();
    private final Map<UUID, ConcurrentLinkedQueue<Reply>> onWrite = new LinkedHashMap<>();
    private final Map<UUID, ConcurrentLinkedQueue<byte[]>> reads = new LinkedHashMap<>();
    private final Map<UUID, ConcurrentLinkedQueue<byte[]>> written = new LinkedHashMap<>();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-device");
        t.setDaemon(true);
        return t;
    });
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean disconnectAfterSubscribe;
    private volatile UUID disconnectAfter;
    private final java.util.Set<UUID> once = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Map<UUID, UUID[]> subscribeReplyOn = new java.util.concurrent.ConcurrentHashMap<>();

    private static class Reply {
        final UUID[] on;
        final byte[][] values;

        Reply(UUID[] on, byte[][] values) {
            this.on = on;
            this.values = values;
        }
    }

    public BleDevice(String address, String name) {
        this.name = name;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        DEVICES.put(address, this);
    }

    /**
     * Shadow that has a stand-in bond when the phone calls createBond(); a test that pairs
     * declares it: {@code @Config(shadows = BleDevice.Bonding.class)}.
     */
    @Implements(BluetoothDevice.class)
    public static class Bonding extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        @Override
        protected boolean createBond() {
            BleDevice d = DEVICES.get(real.getAddress());
            if (d != null && d.device == real) {
                d.later(d::bond, DELAY_MS);
            }
            return true;
        }
    }

    /** 16-bit code ("2A1C") or full UUID string. */
    public static UUID uuid(String code) {
        return UUID.fromString(code.length() == 4 ? "0000" + code + "-0000-1000-8000-00805F9B34FB" : code);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BleDevice advertise(String... serviceUuids) {
        for (String s : serviceUuids) {
            advertised.add(uuid(s));
        }
        return this;
    }

    public BleDevice manufacturerData(int companyId, byte[] data) {
        manufacturerData.put(companyId, data);
        return this;
    }

    public BleDevice characteristic(String service, String characteristic, int properties) {
        BluetoothGattService s = services.get(uuid(service));
        if (s == null) {
            s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(uuid(service), s);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if ((properties & READ) != 0) {
            c.setValue(new byte[0]); // Robolectric's gatt answers a read only when a value is set
        }
        s.addCharacteristic(c);
        return this;
    }

    public BleDevice onSubscribe(String characteristic, byte[]... values) {
        onSubscribe.put(uuid(characteristic), Arrays.asList(values));
        return this;
    }

    public BleDevice onWrite(String characteristic, String replyOn, byte[]... replies) {
        String[] on = new String[replies.length];
        Arrays.fill(on, replyOn);
        return onWrite(characteristic, on, replies);
    }

    /** As onWrite above, the i-th reply going out on replyOn[i]. */
    public BleDevice onWrite(String characteristic, String[] replyOn, byte[]... replies) {
        UUID[] on = new UUID[replies.length];
        for (int i = 0; i < replies.length; i++) {
            on[i] = uuid(replyOn[i]);
        }
        queue(onWrite, uuid(characteristic)).add(new Reply(on, replies));
        return this;
    }

    /** Drops the link once the values sent on subscription are out, as a device that has sent its readings. */
    public BleDevice disconnectAfterSubscribe() {
        disconnectAfterSubscribe = true;
        return this;
    }

    /** As disconnectAfterSubscribe(), after the subscription to this characteristic only. */
    public BleDevice disconnectAfterSubscribe(String characteristic) {
        disconnectAfter = uuid(characteristic);
        return this;
    }

    /** As onSubscribe, the i-th value going out on replyOn[i]. */
    public BleDevice onSubscribe(String characteristic, String[] replyOn, byte[]... values) {
        UUID[] on = new UUID[values.length];
        for (int i = 0; i < values.length; i++) {
            on[i] = uuid(replyOn[i]);
        }
        subscribeReplyOn.put(uuid(characteristic), on);
        return onSubscribe(characteristic, values);
    }

    /** As onSubscribe, the values going out after the first enabling write only, as a device that sends them once. */
    public BleDevice onFirstSubscribe(String characteristic, byte[]... values) {
        once.add(uuid(characteristic));
        return onSubscribe(characteristic, values);
    }

    public BleDevice readValues(String characteristic, byte[]... values) {
        queue(reads, uuid(characteristic)).addAll(Arrays.asList(values));
        return this;
    }

    /** Puts the advertisement in the scan results, for scans running now and scans to come. */
    public BleDevice show() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult());
        return showToRunningScans();
    }

    /** Sends the advertisement to the scans running now only, as a peripheral that advertises it once. */
    public BleDevice showToRunningScans() {
        ScanResult result = scanResult();
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        return this;
    }

    private ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, SystemClock.elapsedRealtimeNanos());
    }

    public List<byte[]> written(String characteristic) {
        return new ArrayList<>(queue(written, uuid(characteristic)));
    }

    public void notify(String characteristic, byte[] value) {
        send(find(uuid(characteristic)), value);
    }

    public void disconnect() {
        later(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), DELAY_MS);
    }

    /** Bonds with the phone as a peripheral does after createBond(). */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    /** Runs the main looper (where the SDK's callbacks and timers run) until done or timeout. */
    public static boolean await(BooleanSupplier done, long timeoutMs) {
        return await(done, timeoutMs, 0);
    }

    /**
     * As await(done, timeoutMs), moving the main looper's clock on by clockStepMs every 10 ms of
     * real time, so the SDK's delayed runnables (reading windows, timeouts) come due.
     */
    public static boolean await(BooleanSupplier done, long timeoutMs, long clockStepMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMs));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        for (UUID u : advertised) {
            boolean shortForm = u.toString().toUpperCase().endsWith("-0000-1000-8000-00805F9B34FB") && u.toString().startsWith("0000");
            if (shortForm) {
                int code = (int) (u.getMostSignificantBits() >>> 32);
                out.write(3);
                out.write(0x03);
                out.write(code & 0xFF);
                out.write((code >> 8) & 0xFF);
            } else {
                out.write(17);
                out.write(0x07);
                for (int i = 0; i < 8; i++) {
                    out.write((int) (u.getLeastSignificantBits() >>> (8 * i)) & 0xFF);
                }
                for (int i = 0; i < 8; i++) {
                    out.write((int) (u.getMostSignificantBits() >>> (8 * i)) & 0xFF);
                }
            }
        }
        for (Map.Entry<Integer, byte[]> m : manufacturerData.entrySet()) {
            out.write(m.getValue().length + 3);
            out.write(0xFF);
            out.write(m.getKey() & 0xFF);
            out.write((m.getKey() >> 8) & 0xFF);
            out.write(m.getValue(), 0, m.getValue().length);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    /** The phone opened a GATT connection: offer the services and accept the link. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService s : services.values()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
                // Robolectric answers a read only for a characteristic that holds a value
                if (reads.containsKey(c.getUuid()) && c.getValue() == null) {
                    c.setValue(new byte[0]);
                }
            }
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Peripheral());
        later(() -> shadow.notifyConnection(device.getAddress()), DELAY_MS);
    }

    /** Sits between Robolectric's BluetoothGatt and the app's callback, answering as the device. */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            ConcurrentLinkedQueue<byte[]> values = reads.get(c.getUuid());
            if (values != null && !values.isEmpty()) {
                c.setValue(values.size() > 1 ? values.poll() : values.peek());
            }
            app.onCharacteristicRead(g, c, status);
        }

        /** Robolectric's gatt calls this form on API 33 and above; RxAndroidBle listens on the one above. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            queue(written, c.getUuid()).add(c.getValue());
            app.onCharacteristicWrite(g, c, status);
            ConcurrentLinkedQueue<Reply> replies = onWrite.get(c.getUuid());
            Reply reply = replies == null ? null : replies.poll();
            for (int i = 0; reply != null && i < reply.values.length; i++) {
                BluetoothGattCharacteristic on = find(reply.on[i]);
                byte[] value = reply.values[i];
                later(() -> send(on, value), DELAY_MS * (i + 1));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            byte[] value = d.getValue();
            UUID u = d.getCharacteristic().getUuid();
            List<byte[]> values = once.remove(u) ? onSubscribe.remove(u) : onSubscribe.get(u);
            if (CCCD.equals(d.getUuid()) && value != null && value.length > 0 && value[0] != 0 && values != null) {
                UUID[] on = subscribeReplyOn.get(u);
                for (int i = 0; on != null && i < values.size(); i++) {
                    BluetoothGattCharacteristic c = find(on[i]);
                    byte[] v = values.get(i);
                    later(() -> send(c, v), DELAY_MS * (i + 1));
                }
                if (on == null) {
                    sendLater(d.getCharacteristic(), values);
                }
                if (disconnectAfterSubscribe || u.equals(disconnectAfter)) {
                    // a link ends some time after the last value (RxAndroidBle drops values still queued)
                    later(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), DELAY_MS * values.size() + 500);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private void sendLater(BluetoothGattCharacteristic c, List<byte[]> values) {
        for (int i = 0; i < values.size(); i++) {
            byte[] value = values.get(i);
            later(() -> send(c, value), DELAY_MS * (i + 1));
        }
    }

    private synchronized void send(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private void later(Runnable r, long delayMs) {
        thread.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    private BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService s : services.values()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + characteristic);
    }

    private static <K, V> ConcurrentLinkedQueue<V> queue(Map<K, ConcurrentLinkedQueue<V>> map, K key) {
        synchronized (map) {
            if (!map.containsKey(key)) {
                map.put(key, new ConcurrentLinkedQueue<V>());
            }
            return map.get(key);
        }
    }
}
