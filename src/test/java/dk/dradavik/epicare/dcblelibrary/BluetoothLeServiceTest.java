/*
 * Drives BluetoothLeService through Robolectric's Bluetooth shadows. Commands arrive as app-wide
 * broadcasts, scan hits are fed straight to the registered ScanCallbacks, and GATT link changes
 * are simulated on the device shadow. The service's link reports are caught on the local broadcast
 * manager and kept in relayed, whose last entry is the current state. Every step ends in settle,
 * so the assertions see a service with no work pending.
 */
package dk.dradavik.epicare.dcblelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import dk.dradavik.epicare.mobile2.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * The address of the sensor under test. The other device is one the service must leave alone.
     */
    private static final String SENSOR = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every BLE_CONNECTION_STATE intent the service relayed, in arrival order. linked() reads only
     * the last one.
     */
    private final List<Intent> relayed = new ArrayList<>();
    private BluetoothLeService service;
    private BluetoothAdapter adapter;
    private BluetoothDevice sensor, other;

    @Before
    public void setUp() {
        // LocalBroadcastManager, BleReceiver and NotificationInfo hold static instances that would
        // keep receivers and state from an earlier test. They are cleared before the receiver is
        // registered on a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BleReceiver.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationInfo.class, "instance", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("dk.dradavik.epicare.free.BLE_CONNECTION_STATE"));
    }

    /**
     * Runs after every test and after each step. Idling for 2 s lets a pending scan restart fire,
     * the loop then joins the scan thread until none is alive, and the last idle runs whatever
     * that thread posted.
     */
    @After
    public void settle() throws Exception {
        // the service scans from its own thread, and a stopped scan starts again after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // scanCallbackThread is read again on every pass, because the service may have started a
        // new thread. A service that was never started ends the loop at once.
        for (Thread t; service != null && (t = service.scanCallbackThread) != null && t.isAlive(); ) {
            t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService() throws Exception {
        // startCommand passes flags 0 and start id 1. The adapter and the devices are fetched only
        // after settle, once the service is running.
        service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        settle();
        adapter = BluetoothAdapter.getDefaultAdapter();
        sensor = adapter.getRemoteDevice(SENSOR);
        other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    }

    private void command(String action, String address) throws Exception {
        // Each command is an app broadcast whose action is the library package plus the command
        // name. The address extra is left off when it is null, as for DISCONNECT and CLOSE.
        Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary." + action);
        if (address != null) {
            intent.putExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA", address);
        }
        app.sendBroadcast(intent);
        settle();
    }

    private void scanFinds(BluetoothDevice device) {
        // Builds a minimal scan record through the hidden static parseFromBytes, because
        // ScanRecord has no public constructor.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, new byte[]{2, 1, 6}));
        // The callback list is copied first, because a hit can make the service stop scanning and
        // unregister its callback while the loop is still running. Every callback gets the same
        // result, with RSSI -60 and timestamp 0.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -60, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedAddress() {
        // Reads the address straight from the service's preferences file, so the tests see what
        // was stored rather than what a screen shows.
        return app.getSharedPreferences("ble_service_prefs", Context.MODE_PRIVATE).getString("ble_device_address", null);
    }

    /** CONNECT from a screen stores the address; the next scan hit links it and the link is relayed. */
    private void linkSensor() throws Exception {
        startService();
        // Finding the other device before any address is stored shows that a scan hit on its own
        // links nothing.
        scanFinds(other);
        command("CONNECT", SENSOR);
        scanFinds(sensor);
        // The link counts only once the shadow reports STATE_CONNECTED. The idle that follows
        // delivers the relay broadcast.
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectCommandLinksTheScannedSensorAndRelaysTheLink() throws Exception {
        linkSensor();
        assertEquals(SENSOR, storedAddress());
        // getBluetoothGatts lists every connectGatt call made on that device, so an empty list
        // proves the service never tried the other device.
        assertTrue("no link to a device not asked for", shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(sensor).getBluetoothGatts().size());
        assertTrue(linked());
        assertEquals(SENSOR, relayed.get(relayed.size() - 1).getStringExtra("device_address"));
        assertFalse("scanning stops while linked", scanning());

        // A second CONNECT arrives while a GATT client is still held. The service must connect on
        // that client without closing it.
        command("CONNECT", SENSOR); // issue 24, find 19: again, while a GATT client exists
        assertFalse("connects on an open client", shadowOf(service.bluetoothGatt).isClosed());
    }

    /** The link state the app's BLE_CONNECTION_STATE relay last reported. */
    private boolean linked() {
        // Reads the boolean extra of the newest relay, defaulting to false when the extra is
        // missing. It throws if nothing has been relayed yet.
        return relayed.get(relayed.size() - 1).getBooleanExtra("device_connection_state", false);
    }

    private boolean scanning() {
        // Scanning counts as running while any ScanCallback is still registered with the shadow
        // scanner.
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** DISCONNECT drops the link, keeps the address and scans again; CLOSE stops scanning until a CONNECT. */
    @Test
    public void disconnectAndCloseCommandsDropTheLink() throws Exception {
        linkSensor();
        // Keeps the client that linkSensor made, so its closed state can still be checked after
        // the service lets it go.
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);

        command("DISCONNECT", null);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(linked());
        assertEquals(SENSOR, storedAddress());
        assertTrue(scanning());

        command("CLOSE", null);
        assertFalse(scanning());

        // After CLOSE, a CONNECT must start scanning again from nothing.
        command("CONNECT", SENSOR); // issue 24, find 21: no manager after CLOSE
        assertTrue(scanning());
    }

    /** A lost sensor is retried at once; without an answer within 30 s the service scans again. */
    @Test
    public void lostSensorIsRetriedThenScannedForAfter30Seconds() throws Exception {
        linkSensor();
        // Here the device reports the loss on its own, with no command behind it. The checks below
        // show that no scan starts at once.
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(linked());
        assertFalse(scanning());

        // At 31 s the 30 s wait has run out, but the scan only returns after a further 2 s. So it
        // is still off at 31 s and on at 33 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("the scan restarts 2 s after it stops, without blocking the main thread", scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(scanning());
    }

    /** Issue 24, find 20: writes and a service-mode request before service discovery are dropped. */
    @Test
    public void writesBeforeServiceDiscoveryAreDropped() throws Exception {
        linkSensor();
        // Each action carries both a value UUID and a service-mode file name, so the request is
        // complete and only the missing service discovery can stop it.
        for (String action : new String[]{"WRITE_BYTE", "WRITE_STRING", "WRITE_VALUE", "SERVICE_MODE"}) {
            app.sendBroadcast(new Intent("dk.dradavik.epicare.dcblelibrary." + action)
                    .putExtra("dk.dradavik.epicare.dcblelibrary.VALUE_UUID_EXTRA", "0000aaaa-0000-1000-8000-00805f9b34fb")
                    .putExtra("dk.dradavik.epicare.dcblelibrary.SERVICE_MODE", "fw.bin"));
            settle();
        }
        // getLatestWrittenBytes staying null shows that no write of any kind reached the GATT
        // client.
        assertNull(shadowOf(service.bluetoothGatt).getLatestWrittenBytes());
    }

    /** Issue 5: the main screen's resume asks the running service; its answer reaches the screen. */
    @Test
    public void mainScreenResumeGetsTheServiceLinkState() throws Exception {
        // commit writes the address at once, so the service starts already knowing the sensor.
        app.getSharedPreferences("ble_service_prefs", Context.MODE_PRIVATE).edit().putString("ble_device_address", SENSOR).commit();
        startService();
        // Status 4 is the value sensorMenuSendsItsCommands also sets for not connected. The screen
        // must show the matching text.
        NotificationInfo.getInstance(app).Update_notification_status(4, false, false, false);

        // setup runs create, start and resume, so the text checked below has to come from the
        // screen asking the running service.
        EpiCareFreeActivity main = Robolectric.buildActivity(EpiCareFreeActivity.class).setup().get();
        settle();
        assertEquals(SENSOR, PreferencesSingleton.retrieve_bluetooth_adr(app));
        assertEquals(main.getString(R.string.main_menu_status_not_conn),
                ((TextView) main.findViewById(R.id.informationBarLeft)).getText().toString());
    }

    /** Issue 5: Back on the scan screen makes the running service forget its sensor. */
    @Test
    public void scanBackMakesTheServiceForgetTheSensor() throws Exception {
        linkSensor();
        assertEquals(SENSOR, storedAddress());

        // Pressing Back on the scan screen is the only trigger here. The stored address must end
        // up as an empty string, not missing.
        Robolectric.buildActivity(ScanActivity.class).setup().get().onBackPressed();
        settle();
        assertEquals("", storedAddress());
        assertFalse(linked());
    }
}
