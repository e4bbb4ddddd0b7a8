/*
 * Runs the BLE client library on Robolectric's Bluetooth shadows. setUp enables the adapter, names
 * the reader and resets the HexClientAPI singleton. answerConnection plays the reader: it
 * publishes a GATT service on the connection the library opened and then reports that link as
 * connected. Listener events go into a thread-safe list, and await polls that list while idling
 * the main looper, because callbacks arrive from both the main thread and worker threads. The
 * tests cover connecting by address, scan-then-connect with its reconnect counting, the LE scan
 * below API 21, chunked writes and notifications through the commMethod 2 port, and the error
 * codes from WriteTask, timeouts and the adapter turning off.
 */
package com.renbevex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;


import cn.renbevex.comport.PortHelper;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.renbevex.bluetooth.services.BluetoothLeService;
import com.renbevex.bluetooth.smartDeviceReader.ConnectAPI;
import com.renbevex.bluetooth.smartDeviceReader.HexClientAPI;
import com.renbevex.bluetooth.smartDeviceReader.HexThreadManager;
import com.renbevex.bluetooth.thread.WriteTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** BLE reader on Robolectric's Bluetooth shadows: BluetoothPort, HexClientAPI and WriteTask. */
@RunWith(RobolectricTestRunner.class)
public class HexBluetoothTest {
    /**
     * The name set on the shadow device in setUp; connect(NAME) scans for a device with this name.
     */
    private static final String NAME = "HHU-BLE";
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * The service UUID that answerConnection publishes.
     */
    private static final UUID DATA = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");

    private Application app;
    private HexClientAPI api;
    /**
     * Copy-on-write because worker threads add events while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by answerConnection and used later to deliver a notification to the library.
     */
    private BluetoothGattCharacteristic notify;

    /** Records the events the client relays; WriteTask reports to it as well. */
    private final AbstractHexCallback rec = new AbstractHexCallback() {
        @Override public void onConnectSuccess() { events.add("success"); }
        @Override public void connectFail() { events.add("fail"); }
        @Override public void onError(int code) { events.add("error:" + code); }
        @Override public void onSendResult(String result) { events.add("sent:" + result); }
        @Override public void onReceive(String data) { events.add("rx:" + data); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the device as BLE-capable with an enabled adapter, so the library's checks see
        // Bluetooth as available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(device(ADDR)).setName(NAME);
        api = HexClientAPI.getInstance();
        // Reset after getInstance, because the singleton keeps state from an earlier test in the
        // same process.
        api.onDestroy(); // the singletons outlive a test
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Polls for up to 10 s, idling the main looper on each round so posted callbacks run. On
     * timeout, the failure message lists the events seen so far.
     */
    private void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event), event);
    }

    /** The reader answers the GATT connection the library opened: ff90 with ff89, ff91, ff92. */
    private BluetoothGatt answerConnection() throws InterruptedException {
        // Uses the GATT object the library opened through BluetoothLeService, so the shadows
        // answer its own connection.
        BluetoothGatt gatt = BluetoothLeService.getInstance().getBluetoothGatt();
        BluetoothGattService service = new BluetoothGattService(DATA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic verify = new BluetoothGattCharacteristic(
                UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        verify.setValue(new byte[] {0x01});
        notify = new BluetoothGattCharacteristic(UUID.fromString(HexBluetoothConstant.getMeterNotifyCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 2902 is the standard Client Characteristic Configuration descriptor, which is written to
        // turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(verify);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(HexBluetoothConstant.getMeterWriteCharacteristic()),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Service discovery after connecting finds this service.
        shadowOf(gatt).addDiscoverableService(service);
        // Clearing first means await("success") can only match this connection, not an earlier
        // one.
        events.clear();
        shadowOf(gatt).notifyConnection(ADDR);
        await("success");
        return gatt;
    }

    private void initClient() {
        // init must succeed before the listener is added, and the tests that connect rely on both.
        assertTrue(api.init(app));
        api.addListener(rec);
    }

    @Test
    public void connectByNameAndAddressThenDisconnectIsNotRetried() throws Exception {
        initClient();
        api.connect(NAME, ADDR);
        BluetoothGatt gatt = answerConnection();
        assertTrue(api.isConnected(NAME));
        assertTrue(api.verifyConnect());

        // After an explicit disconnect there is no "fail" event and the same GATT object stays, so
        // no reconnect was started.
        api.disConnect();
        assertFalse(api.isConnected(NAME));
        assertFalse(events.contains("fail"));
        assertSame(gatt, BluetoothLeService.getInstance().getBluetoothGatt());
    }

    @Test
    public void autoScanAndConnect() throws Exception {
        initClient();
        api.connect(NAME);
        // Connecting by name alone starts classic discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:55:44:33:22:11")));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Discovery finished after finding only a device with a different address, so the client
        // reports error 20000.
        await("error:20000");

        api.connect(NAME);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDR)));
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the named device stops discovery before the connection is answered.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothGatt gatt = answerConnection();
        assertTrue(api.isConnected(NAME));

        // a link lost in the auto flow is told to the listeners and reconnected
        shadowOf(gatt).notifyDisconnection(ADDR);
        assertTrue(events.contains("fail"));
        // A new GATT object shows a reconnect was started after the loss.
        assertNotSame(gatt, BluetoothLeService.getInstance().getBluetoothGatt());

        // after three failures in a row, a success starts the count again: the next loss is retried
        for (int i = 0; i < 2; i++) {
            BluetoothGatt attempt = BluetoothLeService.getInstance().getBluetoothGatt();
            // Status 133 disconnects on the reconnect attempts. With the earlier loss, these make
            // three failures in a row.
            shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        gatt = answerConnection();
        // After the success, losing the link again must still produce a new GATT object.
        shadowOf(gatt).notifyDisconnection(ADDR);
        assertNotSame(gatt, BluetoothLeService.getInstance().getBluetoothGatt());
    }

    @Test
    public void leScanBelowApi21ConnectsToTheNameAndStopsAtTheEnd() throws Exception {
        initClient();
        // ends any discovery an earlier test left marked as running
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // SDK_INT set to KITKAT takes the pre-21 LE scan path. The finally block restores it,
        // because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            api.connect(NAME);
            BluetoothGatt before = BluetoothLeService.getInstance().getBluetoothGatt();
            ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
            // Delivers the reader through the single LE scan callback the library registered.
            adapter.getSingleLeScanCallback().onLeScan(device(ADDR), -60, new byte[0]);
            assertNotSame(before, answerConnection());
            assertTrue(api.isConnected(NAME));
            // Moving the clock 30 s forward lets the scheduled end of the scan run; the await then
            // waits for its callbacks to be removed.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            await(() -> adapter.getLeScanCallbacks().isEmpty(), "end of the LE scan");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void bluetoothPortSendsInChunksAndReceivesNotifications() throws Exception {
        initClient();
        api.connect(NAME, ADDR);
        BluetoothGatt gatt = answerConnection();
        ShadowBluetoothGatt sg = shadowOf(gatt);
        // The library's callback is kept so a notification can still reach it after the recorder
        // replaces it.
        BluetoothGattCallback client = sg.getGattCallback();
        List<byte[]> writes = new CopyOnWriteArrayList<>();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue());
            }
        });

        CommPara para = new CommPara();
        // 2 is the commMethod this test gives PortHelper to get the Bluetooth port.
        para.commMethod = 2;
        ICommPortable port = PortHelper.getPort(para, app);
        // Closing first makes the next sendByt fail on a closed port.
        port.closeDevice();
        byte[] command = new byte[200];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        assertFalse(port.sendByt(command));
        assertTrue(port.openDevice());
        assertTrue(port.sendByt(command));
        await(() -> writes.size() == 2, "two writes");
        // The 200 bytes go out in two writes: bytes 0 to 169 first, then the remaining 30.
        assertArrayEquals(Arrays.copyOfRange(command, 0, 170), writes.get(0));
        assertArrayEquals(Arrays.copyOfRange(command, 170, 200), sg.getLatestWrittenBytes());

        byte[] reply = {0x68, 0x01, 0x16};
        notify.setValue(reply);
        // Calls the library's own callback with the reply. The listener sees it as hex, and the
        // port buffers the 3 bytes.
        client.onCharacteristicChanged(gatt, notify, reply);
        assertTrue(events.contains("rx:680116"));
        byte[] buffer = new byte[16];
        assertEquals(3, port.receiveByt(buffer));
        assertArrayEquals(reply, Arrays.copyOf(buffer, 3));
        // The first receive drained the buffer, so a second one returns 0.
        assertEquals(0, port.receiveByt(buffer));
        port.closeDevice();

        // WriteTask reports 00, and 03 for a command of spaces only
        new WriteTask(rec, 0).execute(HexStringUtil.bytesToHexString(reply));
        await("sent:00");
        // A command of spaces only ends in error 20005.
        new WriteTask(rec, 0).execute("  ");
        await("error:20005");
    }

    @Test
    public void writeWithoutServiceTimeoutAndErrors() throws Exception {
        api.addListener(rec);
        api.connect(NAME, ADDR);
        // Without init, connect produces only error 20002.
        assertEquals(Arrays.asList("error:20002"), events);

        UUID data = HexClientAPI.getUuidService();
        // Points the client at a service UUID that does not exist, so WriteTask ends with 10001.
        // The finally block restores it because the field is static.
        HexClientAPI.setUuidService(UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb"));
        try {
            new WriteTask(rec, 0).execute("68");
            await("error:10001");
        } finally {
            HexClientAPI.setUuidService(data);
        }

        initClient();
        // verifying a link without the reader's service gives up instead of holding its thread
        api.connect(NAME, ADDR);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) HexThreadManager.getInstance().getExecutor();
        // The completed-task count before verifying lets the test wait until the verify task has
        // finished on the pool.
        long done = pool.getCompletedTaskCount();
        ConnectAPI.getInstance().verifyConnect(device(ADDR));
        await(() -> pool.getCompletedTaskCount() > done, "end of the verify task");

        // Starts a connect-timeout countdown of 1, which ends in error 20003.
        api.startCountDownTime(1, HexClientAPI.TYPE_CONNECT_TIMEOUT);
        await("error:20003");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await("fail");
        // Turning the adapter off reports "fail" and clears the connected name to an empty string.
        assertEquals("", api.getConnectName());
    }
}
