/*
 * Runs a background Android service that scans for BLE sensors advertising a given service UUID,
 * connects to the one whose address is stored in shared preferences or passed with a CONNECT
 * broadcast, subscribes to its characteristics and turns their notifications into local
 * broadcasts. Commands arrive through ActionReceiver, and results leave through
 * LocalBroadcastManager intents. After failures, disconnects and timeouts, reStartScanning either
 * restarts the current scan or falls back to initialize, which rebuilds scan state on a thread
 * holding initializeLock. GATT operations run one at a time: queued descriptor writes go first,
 * then queued characteristic writes, and each completion callback issues the next. For a firmware
 * update the sensor asks for 64-byte pages through admin notifications, and the service answers
 * with data from the chosen file.
 */
package dk.dradavik.epicare.dcblelibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    /**
     * Holds a BluetoothProfile STATE_* value. It is set on connect, disconnect and scan failure,
     * and read by the countdown timer and by CHECK_CONNECTION_STATE.
     */
    int connectionState;
    /**
     * Byte 8 of the advertisement sets this to 0, 1 or 4. A successful admin characteristic write
     * sets 3 unless the value is 4, and any admin notification forces 4. State 4 selects the
     * boot-mode descriptor value, suppresses automatic reconnects after a drop and enables
     * firmware page serving. State 3 stops connect and CONNECT from reusing an existing GATT
     * client.
     */
    private int deviceState = 0;
    /**
     * Created in onCreate. It must exist before reStartScanning reaches the branch that posts the
     * delayed scan start.
     */
    Handler handler;
    BluetoothManager bluetoothManager;
    /**
     * Every scan result's device is appended here, including duplicates and devices without the
     * sensor UUID. CONNECT searches this list by address, and initialize replaces it with an empty
     * list.
     */
    List<BluetoothDevice> bleDevices = null;
    List<BluetoothGattService> services = null;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Left null, so startScan applies no filter and every advertiser reaches onScanResult, which
     * does its own UUID matching.
     */
    ArrayList<ScanFilter> scanFilters = null;
    // actions receiver
    ActionReceiver actionReceiver;
    /**
     * Returned from onBind so that a bound client in the same process can call methods on the
     * service instance directly.
     */
    public final class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * The last known sensor address. Each scan result and onStartCommand reload it from
     * preferences, and a successful connection overwrites it with the connected device's address.
     */
    String deviceAddress = "";

    /**
     * Static, so it is shared by every instance. The scan setup thread, disconnect and onDestroy
     * all take it, which keeps their teardown and rebuild of the scanner, manager and GATT client
     * from interleaving.
     */
    static Object initializeLock = new Object();
    /**
     * commit writes synchronously, so the next retrieveDeviceAddress call already sees the new
     * value. Storing "" is how the code forgets the sensor.
     */
    private void storeDeviceAddress(String address){
        SharedPreferences sp = getSharedPreferences("ble_service_prefs", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("ble_device_address", address);
        spe.commit();
    }
    /**
     * Returns "" when nothing is stored. Callers treat that as "no known sensor", which sends scan
     * results to reportScanData instead of reconnecting.
     */
    private String retrieveDeviceAddress(){
        SharedPreferences sp = getSharedPreferences("ble_service_prefs", MODE_PRIVATE);
        return sp.getString("ble_device_address", "");
    }
    @SuppressWarnings("WeakerAccess")
    public BluetoothLeService() {
        bluetoothGatt = null;
        connectedDevice = null;
        periodicReporting = true;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * The current GATT client. Each connect path replaces it, and the reconnect paths close the
     * old one first so that stale clients are not left registered.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Parallel to addresses: entry i is the RSSI from the first sighting of addresses[i], and
     * later sightings of the same device do not update it.
     */
    ArrayList<Integer> rssis;
    ScanSettings scanSettings = null;
    ScanCallback scanCallback;
    BluetoothDevice connectedDevice = null;

    /**
     * Clears the collected scan data, stops any scan still attached to the old callback, then
     * starts a thread that closes the GATT client, builds a new callback, power-cycles the adapter
     * and starts a low-latency scan. The method itself returns at once, and its return value is
     * always true because ret is never changed.
     */
    private boolean initialize() {
        if(addresses != null)
            addresses.clear();
        if(rssis != null)
            rssis.clear();
        scanFilters = null;

        boolean  ret = true;
        bleDevices = new ArrayList<BluetoothDevice>();

        // stopScan only stops the scan that was started with the same callback object, so the old
        // callback has to be stopped before it is replaced below. Otherwise its scan would keep
        // delivering results.
        if(scanCallbackThread != null)
        {
            if(scanCallback != null)
            {
                if(bluetoothManager != null)
                    bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                else
                {
                    // The manager may have been set to null by disconnect or CLOSE, so it is
                    // fetched again before stopping the scan.
                    bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                }
                scanCallback = null;
            }
            scanCallbackThread = null;
        }

        // The whole setup runs under initializeLock, including the adapter restart and the 2 s
        // sleep. disconnect and onDestroy therefore wait until the new scan has either started or
        // failed to start.
        scanCallbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (initializeLock) {
                    if (bluetoothGatt != null)
                        bluetoothGatt.close();
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    scanCallback = new ScanCallback() {

                        @Override

                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            // Each advertisement is handled in three steps: record it if it
                            // carries the sensor UUID, append the device to bleDevices, then
                            // either reconnect to the stored address or report the scan list.
                            BluetoothDevice dev = result.getDevice();
                            ScanRecord scanRecord = result.getScanRecord();

                            // getServiceUuids returns null when the advertisement lists no service
                            // UUIDs. Such a device skips matching but still goes through the
                            // reconnect check below.
                            List<ParcelUuid> deviceUUIDS = scanRecord.getServiceUuids();
                            if (deviceUUIDS != null) {
                                for (ParcelUuid id : deviceUUIDS) {
                                    String uuid = id.toString();
                                    if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_SCAN_UUID)) {
                                        SparseArray<byte[]> manSpecificData = scanRecord.getManufacturerSpecificData();
                                        // Reads the first manufacturer-specific entry whatever its
                                        // company id. The byte at index 8 maps 'U' to state 0, '@'
                                        // to 1 and 'e' to 4; any other value leaves deviceState as
                                        // it was.
                                        byte manData[] = manSpecificData.valueAt(0);
                                        // Sensor state from the manufacturer data
                                        if(manData[8] == 'U')
                                            deviceState = 0;
                                        else if(manData[8] == '@')
                                            deviceState = 1;
                                        else if(manData[8] == 'e')
                                            deviceState = 4;
                                        // Both lists are created together on the first matching
                                        // device, so they stay the same length and reportScanData
                                        // stays silent until one is seen.
                                        if(addresses == null)
                                        {
                                            addresses = new ArrayList<String>(1);
                                            rssis = new ArrayList<Integer>(1);
                                        }
                                        // A case-insensitive linear search keeps each address only
                                        // once, which also makes the stored RSSI that of the first
                                        // sighting.
                                        int ii = 0;
                                        boolean addressFound = false;
                                        while(ii < addresses.size())
                                        {
                                            if(addresses.get(ii).equalsIgnoreCase(dev.getAddress()))
                                            {
                                                addressFound = true;
                                                break;
                                            }
                                            else
                                                ii++;
                                        }
                                        if(!addressFound)
                                        {
                                            addresses.add(dev.getAddress());
                                            rssis.add(result.getRssi());
                                        }
                                    }
                                }
                            }

                            bleDevices.add(result.getDevice());
                            // Known address? - reconnect, otherwise report scan data
                            deviceAddress = retrieveDeviceAddress();
                            // The else branch below runs the same steps when the state is not 4.
                            // In either state a non-empty stored address leads to the reconnect
                            // path, and only an empty one leads to reportScanData.
                            if (deviceState == 4
                                    && deviceAddress != null && !deviceAddress.equalsIgnoreCase("")) {

                                // Any other advertiser resets the counter, so reconnectAttempt
                                // only climbs across consecutive sightings of the stored device.
                                if (!dev.getAddress().equalsIgnoreCase(deviceAddress)) {
                                    reconnectAttempt = 0;
                                } else {
                                    // Having an open client resets the counter as well. The count
                                    // therefore rises only while the previous connect left
                                    // bluetoothGatt null.
                                    if(bluetoothGatt != null) {
                                        reconnectAttempt=0;
                                        bluetoothGatt.close();
                                    }
                                    bluetoothGatt = null;
                                    // One more attempt with the known device address
                                    if(reconnectAttempt > 5 && !restartBluetoothAdapter())
                                        initialize();
                                    else {
                                        // For counts 0 to 5 this branch connects straight away
                                        // through the device branch of connect. From a count of 6
                                        // on, restartBluetoothAdapter runs first: if it returns
                                        // false, initialize rebuilds the scan; if it returns true,
                                        // the counter still increments and connect follows.
                                        reconnectAttempt++;
                                        connect(null, dev);
                                    }
                                }
                            } else {

                                if (deviceAddress != null && !deviceAddress.equalsIgnoreCase("")) {
                                    if (!dev.getAddress().equalsIgnoreCase(deviceAddress)) {
                                        reconnectAttempt = 0;
                                    } else {
                                        if(bluetoothGatt != null) {
                                            reconnectAttempt=0;
                                            bluetoothGatt.close();
                                        }
                                        bluetoothGatt = null;
                                        // One more attempt with the known device address
                                        if(reconnectAttempt > 5 && !restartBluetoothAdapter())
                                            initialize();
                                        else {
                                            // Same reconnect step as the state-4 branch above,
                                            // with the same counter rules.
                                            reconnectAttempt++;
                                            connect(null, dev);
                                        }
                                    }
                                } else
                                    reportScanData();
                            }
                        }

                        // Batched results are only appended to bleDevices. They get no UUID
                        // matching, no address bookkeeping and no reconnect.
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                            int resultCount = results.size();
                            int ii = 0;
                            while (ii < resultCount) {
                                bleDevices.add(results.get(ii).getDevice());
                                ii++;
                            }
                        }

                        // Every failure marks the connection as disconnected. Only the
                        // registration-failed and internal-error codes restart scanning; any other
                        // code leaves the scan stopped.
                        @Override
                        public void onScanFailed(int errorCode) {
                            connectionState = BluetoothProfile.STATE_DISCONNECTED;
                            switch (errorCode) {
                                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
                                    reStartScanning();
                                }
                                break;
                                case SCAN_FAILED_INTERNAL_ERROR: {
                                    reStartScanning();
                                }
                                break;
                            }
                            super.onScanFailed(errorCode);
                        }
                    };
                    // restartBluetoothAdapter returns false only when no manager or adapter is
                    // available, and in that case no scan is started.
                    if (restartBluetoothAdapter()) {
                        // Flushes and stops any scan running under the new callback before the 2 s
                        // pause that precedes the new start.
                        bluetoothManager.getAdapter().getBluetoothLeScanner().flushPendingScanResults(scanCallback);
                        bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // getBluetoothLeScanner returns null while the adapter is off, which
                            // shows up as a NullPointerException here. Either exception triggers a
                            // further adapter restart, but the scan is not started again from this
                            // thread.
                            bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            restartBluetoothAdapter();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            restartBluetoothAdapter();
                        }
                    }
                }
            }
        });
        scanCallbackThread.start();
        return  ret;
    }
    Thread scanCallbackThread = null;
    /**
     * Addresses of devices advertising the sensor UUID, in first-seen order. The list is null
     * until the first match, and it is cleared by initialize and sent out by reportScanData.
     */
    ArrayList<String> addresses;
    /**
     * Blocks the calling thread. It disables the adapter (except on Android 7.0 and 7.1), spins
     * until the adapter reports disabled, sleeps 2 s, then calls enable and polls every 500 ms
     * until isEnabled is true. It returns false only when no manager or no adapter is available,
     * and it also refreshes the bluetoothAdapter field.
     */
    private boolean restartBluetoothAdapter()
    {
        boolean retval = true;
        if(bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null)
                return false;
        }
        if(bluetoothManager.getAdapter() != null) {
            // cancelDiscovery stops any classic device discovery in progress before the adapter is
            // switched.
            bluetoothManager.getAdapter().cancelDiscovery();
            // The adapter is not power-cycled on Android 7.x
            if((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1))
                if(bluetoothManager.getAdapter().disable())
                    while (bluetoothManager.getAdapter().isEnabled()) {
                        // Wait until the adapter is disabled
                    }
            // The 2 s pause applies on every version, including 7.x where the adapter was not
            // disabled.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothManager.getAdapter() != null) {
                if(!bluetoothManager.getAdapter().isEnabled())
                    bluetoothManager.getAdapter().enable();
                // Calls enable again on every 500 ms poll, and only leaves the loop once isEnabled
                // reports true.
                while (!bluetoothManager.getAdapter().isEnabled()) {
                    try {
                        Thread.sleep(500);
                        bluetoothManager.getAdapter().enable();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                retval = false;
            }
        }
        else{
            retval = false;
        }
        return retval;
    }
    // Report scan data to listeners
    private void reportScanData()
    {
        Intent scanDataIntent = new Intent();
        scanDataIntent.setAction("dk.dradavik.epicare.free.SCAN_RESULT");
        if(addresses != null) {
            scanDataIntent.putExtra("device_address", addresses);
            scanDataIntent.putExtra("device_rssi", rssis);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(scanDataIntent);
        }
    }

    /**
     * Created fresh by each START_COUNTDOWN_TIMER action. Only the latest timer is kept in this
     * field.
     */
    CountDownTimer reconnectTimer;

    /**
     * Reports the current scan list, then picks a restart path. With no manager or adapter it runs
     * initialize. With no scanner it restarts the adapter and runs initialize either way, through
     * the second or the final branch. With a scanner it stops the scan and starts it again after 2
     * s. Example: after disconnect sets bluetoothManager to null, the first branch runs and
     * initialize builds a fresh scan thread.
     */
    private void reStartScanning()
    {
        reportScanData();
            if (bluetoothManager == null ||
                    bluetoothManager.getAdapter() == null) {
                initialize();
            } else if (bluetoothManager.getAdapter().getBluetoothLeScanner() == null
                    && !restartBluetoothAdapter()) {
                initialize();
            } else if (bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                // Stops the scan under the current callback so that the later startScan with the
                // same callback does not fail as already started.
                bluetoothManager.getAdapter().getBluetoothLeScanner().flushPendingScanResults(scanCallback);
                bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                // The scan starts again after 2 s, posted so that the main thread is not held up
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // CLOSE, a disconnect or onDestroy may have dropped the manager meanwhile
                        if (bluetoothManager == null || bluetoothManager.getAdapter().getBluetoothLeScanner() == null)
                            return;
                        try {
                            // Restarts with the filters, settings and callback built by the last
                            // initialize.
                            bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            restartBluetoothAdapter();
                        }
                    }
                }, 2000);
            } else
                initialize();
    }
    /**
     * The sensor service or the boot service, whichever was matched last. WRITE_*, SET_LED,
     * SERVICE_MODE and the LED write on an alarm look up characteristics in it.
     */
    private BluetoothGattService sensorService;
    List<BluetoothGattCharacteristic> characteristics;
    /**
     * Pending client-configuration descriptor writes. onServicesDiscovered issues the head, and
     * each successful onDescriptorWrite issues the next.
     */
    ArrayList<BluetoothGattDescriptor> descriptors = new ArrayList<BluetoothGattDescriptor>();

    /**
     * Pending characteristic writes. They are sent only after the descriptor queue is empty, one
     * per successful onCharacteristicWrite.
     */
    public ArrayList<BluetoothGattCharacteristic> writeCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * Android's GATT client accepts one outstanding operation at a time, so a write is appended
     * whenever either queue holds something and is issued directly otherwise. Example: with three
     * descriptor writes still queued, an LED write is appended and goes out after the third
     * descriptor completes.
     */
    private void writeCharacteristicToQueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        if( (descriptors.size() > 0) || (writeCharacteristics.size() > 0))
        {
            writeCharacteristics.add(characteristic);
        }else
            gatt.writeCharacteristic(characteristic);

    }
    /**
     * Returns false without doing anything when no manager or adapter exists. With a GATT client
     * and a state other than 3 it calls gatt.connect() and falls back to a new connectGatt on the
     * device. Without one it creates a new client, but only if the adapter is on or can be
     * restarted. A true result means a connection was started, not that it was established.
     */
    private boolean connect(BluetoothGatt gatt, BluetoothDevice device)
    {
        boolean retval = false;

        if ((bluetoothManager == null) || (bluetoothManager.getAdapter() == null))
            return retval;

        if(gatt != null && deviceState != 3) {
            // Goes out through Context.sendBroadcast because ActionReceiver was registered with
            // registerReceiver. The action string must match the one registered in onCreate
            // exactly, or the 30 s reconnect timer never starts.
            Intent timerStartedIntent = new Intent("dk.dansihcare.epicare.dcblelibrary.START_COUNTDOWN_TIMER");
            sendBroadcast(timerStartedIntent);
            if(gatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                periodicReporting = false;
                retval = true;
            }
            else {
                // If the existing client cannot reconnect, a new client is built from the device
                // argument and replaces bluetoothGatt.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
                connectionState = BluetoothProfile.STATE_CONNECTING;
                periodicReporting = false;
                retval = true;
            }
        }
        else if((device != null) && ((bluetoothManager.getAdapter().getState() == BluetoothAdapter.STATE_ON)
                || restartBluetoothAdapter()))
        {
                // autoConnect is false, so this is a direct connection attempt and not a
                // background wait.
                bluetoothGatt = device.connectGatt(this, false, gattCallback);
                connectionState = BluetoothProfile.STATE_CONNECTING;
                periodicReporting = false;
                retval = true;
        }
        return retval;
    }

    /**
     * Tears down the manager and the GATT client under both the instance lock and initializeLock,
     * and broadcasts CONNECTION_STATE as disconnected. Because bluetoothManager is now null,
     * reStartScanning takes its first branch and calls initialize, so scanning always resumes
     * afterwards.
     */
    private synchronized void disconnect()
    {
        synchronized (initializeLock) {
            periodicReporting = false;
            bluetoothAdapter = null;
            bluetoothManager = null;
            if (bluetoothGatt != null) {
                // disconnect is called before close so the link is dropped before the client is
                // released.
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
            bluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;

            Intent intent = new Intent("dk.dradavik.epicare.free.CONNECTION_STATE");
            intent.putExtra("device_connection_state", connectionState);
            intent.putExtra("device_address", deviceAddress);

            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
            reStartScanning();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Counts drops. Each successful connect takes off only one, so two drops followed by one
        // connect leave the count at 1, and the next drop reaches 2.
        int connectionRetries = 0;
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Broadcast as device_new. It becomes false when the connected address matches the
            // stored one, or on a drop when the last connected device matches deviceAddress.
            boolean rebondRequired = true;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                // Success, reset retries
                if(connectionRetries>0)
                    connectionRetries--;
                // Stopping the scan stops onScanResult from closing this client and reconnecting
                // whenever the stored device advertises.
                bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                if(characteristics != null)
                    characteristics.clear();
                if(services != null)
                    services.clear();
                bluetoothGatt = gatt;
                // Discovery completes asynchronously in onServicesDiscovered, which starts the
                // descriptor subscription chain.
                bluetoothGatt.discoverServices();
                connectedDevice = bluetoothGatt.getDevice();
                deviceAddress = connectedDevice.getAddress();
                // An empty stored address never matches, so the first connection to a new sensor
                // reports device_new as true.
                String bondedAddress = retrieveDeviceAddress();
                if(bondedAddress.equalsIgnoreCase(deviceAddress))
                    rebondRequired = false;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Retry 3 before clearing cache and scanning
                connectionRetries++;
                if(characteristics != null)
                    characteristics.clear();
                if(services != null)
                    services.clear();
                BluetoothDevice device = gatt.getDevice();
                if((connectedDevice != null) && connectedDevice.getAddress().equalsIgnoreCase(deviceAddress))
                    rebondRequired = false;
                // One more attempt if not in boot (firmware update) mode
                if(connectionRetries < 3 && device != null && deviceState != 4) {
                    // The first and second drops reconnect through the existing client. On the
                    // third, with connectionRetries at 3, the client is closed and scanning
                    // restarts, and the method returns before the CONNECTION_STATE broadcast. In
                    // state 4 that path is taken on the first drop.
                    connect(gatt, device);
                }
                else {
                    if(gatt != null) {
                        gatt.close();
                    }
                    reStartScanning();
                    return;
                }
            }

            // Sent for connected states, for drops that are being retried, and for any other state
            // change.
            Intent intent = new Intent("dk.dradavik.epicare.free.CONNECTION_STATE");
            intent.putExtra("device_connection_state", newState);
            intent.putExtra("device_address", deviceAddress);
            intent.putExtra("device_new", rebondRequired);

            LocalBroadcastManager.getInstance(BluetoothLeService.this.getApplicationContext()).sendBroadcast(intent);

            // Re-enable the adapter if it was turned off
            if((bluetoothManager != null) && bluetoothManager.getAdapter() != null &&
                    !bluetoothManager.getAdapter().isEnabled()) {
                // Spins until the adapter reports enabled, then drops the connection and restarts
                // scanning so that a fresh scan finds the device.
                bluetoothManager.getAdapter().enable();
                while (!bluetoothManager.getAdapter().isEnabled()) {
                    // Wait until enabled
                }
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                if(gatt != null)
                    gatt.close();
                reStartScanning();
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String uuid;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                services = gatt.getServices();

                for (BluetoothGattService gattService : services) {
                    uuid = gattService.getUuid().toString();
                    if(uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_SERVICE_BOOT_UUID)) {
                        sensorService = gattService;
                        characteristics = gattService.getCharacteristics();

                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            uuid = gattCharacteristic.getUuid().toString();
                            if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ADMIN_SERVICE)) {
                                gatt.setCharacteristicNotification(gattCharacteristic, true);
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                                        UUID.fromString(GattAttributes.CLIENT_CHARACTER_CONFIGURATION_DATA));
                                // Boot mode (state 4) asks for notifications, otherwise
                                // indications. The constant is cloned so that setting byte 1 does
                                // not alter the shared platform array. The result is {0x01,0x01}
                                // or {0x02,0x01}.
                                byte[] descriptorValue = (deviceState == 4) ?
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.clone() :
                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.clone();
                                // Set the second byte of the descriptor value
                                descriptorValue[1] = '\1';
                                if(descriptor != null) {
                                    descriptor.setValue(descriptorValue);
                                    descriptors.add(descriptor);
                                }
                            }
                        }
                        // Only the first descriptor is written here; onDescriptorWrite sends the
                        // rest one at a time.
                        if(descriptors.size() > 0) {
                            gatt.writeDescriptor(descriptors.remove(0));
                        }
                    }
                    else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_SERVICE_UUID))
                    {
                        sensorService = gattService;
                        characteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            uuid = gattCharacteristic.getUuid().toString();
                            if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ALARM) || uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_CHARGER)
                                    || uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_BATTERY)
                                    || uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ERRORS_AND_VERSION)
                                    || uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ADMIN_SERVICE)
                                    || uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_SET_LED)) {
                                gatt.setCharacteristicNotification(gattCharacteristic, true);
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                                        UUID.fromString(GattAttributes.CLIENT_CHARACTER_CONFIGURATION_DATA));
                                // The indication value {0x02,0x00} with byte 1 set becomes
                                // {0x02,0x01}, written to each listed characteristic's
                                // configuration descriptor.
                                byte[] value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.clone();
                                value[1] = '\1';
                                if(descriptor != null) {
                                    descriptor.setValue(value);
                                    descriptors.add(descriptor);
                                }
                            } else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ADMIN_SERVICE)) {
                                gatt.setCharacteristicNotification(gattCharacteristic, true);
                                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                                        UUID.fromString(GattAttributes.CLIENT_CHARACTER_CONFIGURATION_DATA));
                                byte[] value = new byte[2];
                                if(descriptor != null) {
                                    value[0] = '\3';
                                    value[1] = '\1';
                                    descriptor.setValue(value);
                                    descriptors.add(descriptor);
                                }
                            }
                        }

                        if(descriptors.size() > 0){
                            gatt.writeDescriptor(descriptors.remove(0));
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String debugStr = "Characteristic Read, status = " + status + " value = " + characteristic.getValue()[0] + "," + characteristic.getValue()[1];
        }

        // Shared by characteristic and descriptor writes. A failing operation is resent at most
        // twice, and any success resets the count to 0.
        int retry = 0;

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                retry = 0;
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.DC_SENSOR_ADMIN_SERVICE) &&
                        (deviceState != 4))
                {
                    deviceState = 3;
                }
                if(writeCharacteristics.size() > 0) {
                    gatt.writeCharacteristic(writeCharacteristics.remove(0));
                }

            }
            else{
                if(retry < 2) {
                    retry++;
                    gatt.writeCharacteristic(characteristic);
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String debugStr;
            debugStr = String.format("Characteristic notification/indication received: 0x%x ",
                    characteristic.getValue()[0]);

            String uuid = characteristic.getUuid().toString();
            if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ALARM)) {
                // The alarm state is true only when the first byte equals ALARM_ON.
                boolean alarmState = characteristic.getValue()[0] == GattAttributes.ALARM_ON;
                // setLedOn is a one-shot flag set by the CONNECT extra. The first alarm
                // notification after it queues an LED-on write, since status is always SET_LED_ON
                // inside this block, and then clears the flag.
                if(setLedOn)
                {
                    byte status = setLedOn ? GattAttributes.SET_LED_ON : GattAttributes.SET_LED_OFF;
                    BluetoothGattCharacteristic setLed = sensorService.getCharacteristic(UUID.fromString(GattAttributes.DC_SENSOR_SET_LED));
                    if(setLed != null){
                        setLed.setValue(new byte[]{status});
                        // Goes through the queue because this notification can arrive while
                        // subscription writes are still pending.
                        writeCharacteristicToQueue(bluetoothGatt, setLed);
                    }
                    setLedOn = false;
                }

                Intent alarmIntent = new Intent("dk.dradavik.epicare.free.ALARM_STATE");
                alarmIntent.putExtra("alarm_state", alarmState);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alarmIntent);
            } else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_CHARGER)) {
                boolean chargerState = characteristic.getValue()[0] == GattAttributes.CHARGER_CONNECTED;

                Intent chargeIntent = new Intent("dk.dradavik.epicare.free.CHARGER_CONNECTION_STATE");
                chargeIntent.putExtra("device_charger_connection_state", chargerState);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(chargeIntent);
            } else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_BATTERY)) {
                // Masked to read the byte as unsigned, so -56 becomes 200. Only the first byte is
                // broadcast.
                int batteryData = characteristic.getValue()[0] & 0x00FF;
                int checksumData = characteristic.getValue()[1] & 0x00FF;
                debugStr = "BATTERY_LEVEL " + batteryData + " checksum " + checksumData;

                Intent batteryIntent = new Intent("dk.dradavik.epicare.free.BATTERY_LEVEL");
                batteryIntent.putExtra("device_battery_level", batteryData);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(batteryIntent);
            } else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ADMIN_SERVICE )) {
                // Any admin notification means the sensor is in boot mode, which also stops
                // automatic reconnects after a drop.
                if(deviceState != 4)
                    deviceState = 4;

                // Pages are served only after SERVICE_MODE has set a firmware file.
                if(fwUpdateFile != null) {
                    // The requested page is a little-endian uint16 at offset 0. Bytes 0x05 0x01
                    // give page 261, which starts at file offset 261 * 64 = 16704.
                    int page = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    try {
                        // Opened lazily and kept open across page requests. SERVICE_MODE closes it
                        // and resets it to null.
                        if (file == null){
                            file = new RandomAccessFile(fwUpdateFile, "r");
                        }
                        // A page starting beyond the end of the file gets no reply and no notify
                        // on lock. Example: with a 1000-byte file, page 16 starts at 1024 and
                        // returns here, while page 15 starts at 960 and reads 40 bytes, leaving
                        // the last 24 bytes at 0xFF.
                        if( file.length() < (page * 64) ){
                            return;
                        }
                        file.seek(page * 64);
                        Arrays.fill(fwUpdateData, 2, fwUpdateData.length, (byte) 0xFF); // past the end reads as an empty page
                        // read returns -1 only when the offset equals the file length. Example:
                        // with a 960-byte file, page 15 starts at 960, the read returns -1 and the
                        // file is closed, and the all-0xFF buffer is then answered with DONE.
                        if (file.read(fwUpdateData, 2, fwUpdateData.length - 2) == -1)
                            file.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // True when all 64 payload bytes are 0xFF. Any such page, including one that
                    // lies inside the file, is answered with DONE.
                    boolean dataCheck = true;
                    for (int ii = 2; ii < fwUpdateData.length; ii++)
                        if (fwUpdateData[ii] != (byte) 0xFF) {
                            dataCheck = false;
                            break;
                        }
                    byte[] bytesToSend;
                    if (dataCheck) { // no data on page? - complete
                        // The DONE reply is 6 bytes: the page number, low byte first, then the
                        // ASCII letters DONE.
                        bytesToSend = new byte[] {(byte) (page & 0xFF), (byte) (page >> 8), 'D', 'O', 'N', 'E'};
                    } else {
                        // The data reply is 66 bytes: a 2-byte little-endian page number followed
                        // by the 64 bytes read from the file.
                        fwUpdateData[0] = (byte) (page & 0xFF);
                        fwUpdateData[1] = (byte) (page >> 8);
                        bytesToSend = fwUpdateData;
                    }
                    characteristic.setValue(bytesToSend);
                    // Written directly rather than through the queue, so each page reply goes out
                    // as soon as its request arrives.
                    gatt.writeCharacteristic(characteristic);
                    // The progress extra is the raw page number, not a percentage. Completion is
                    // reported as update_status 2.
                    if (!dataCheck) { // report progress, or completion when the page was empty
                        Intent progressIntent = new Intent("dk.dradavik.epicare.free.UPDATE_PROGRESS");
                        progressIntent.putExtra("update_progress", page);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);
                    } else {
                        Intent doneIntent = new Intent("dk.dradavik.epicare.free.UPDATE_STATUS");
                        doneIntent.putExtra("update_status", 2);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(doneIntent);
                    }
                    // Wakes one thread waiting on lock, but only after a page or DONE reply has
                    // been written.
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            } else if (uuid.equalsIgnoreCase(GattAttributes.DC_SENSOR_ERRORS_AND_VERSION )) {
                Intent verIntent = new Intent("dk.dradavik.epicare.free.VERSION_AND_ERRORS");
                // Reads a little-endian uint32 at offset 0 and masks it to an unsigned long, then
                // takes byte 4 as the version. Example: bytes 01 00 00 80 07 give error code
                // 2147483649 and version 7.
                long errorCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0) & 0x00ffffffffL;
                int version = characteristic.getValue()[4] & 0x00ff;
                verIntent.putExtra("version", version);
                verIntent.putExtra("error_code", errorCode);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(verIntent);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                retry = 0;
                Intent descriptorSubscribedIntent = new Intent("dk.dradavik.epicare.free.DESCRIPTOR_SUBSCRIBED");
                descriptorSubscribedIntent.putExtra("descriptor_name", descriptor.getCharacteristic().getUuid().toString());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(descriptorSubscribedIntent);
                if(descriptors.size() > 0) {
                    gatt.writeDescriptor(descriptors.remove(0));
                }
                else if(writeCharacteristics.size() > 0)
                {
                    gatt.writeCharacteristic(writeCharacteristics.remove(0));
                }
            }
            else {
                if(retry < 2) {
                    // The post-increment inside this string expression is what advances retry.
                    // Removing the line would resend the descriptor without limit.
                    String debugStr = "descriptor Write failed" + " - retry " + retry++;
                    gatt.writeDescriptor(descriptor);
                }
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };
    Object lock = new Object();
    boolean periodicReporting;
    /**
     * 66 bytes: two for the page number, then 64 payload bytes matching the page size used in the
     * file offsets.
     */
    byte fwUpdateData [] = new byte[66];
    private boolean setLedOn = false;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Counts consecutive reconnect attempts to the stored device from onScanResult. Above 5, each
     * further sighting restarts the adapter first.
     */
    int reconnectAttempt = 0;
    File fwUpdateFile;
    /**
     * Shared between page requests and SERVICE_MODE, which closes it and resets it to null before
     * a new update.
     */
    RandomAccessFile file;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       SharedPreferences sp = getSharedPreferences("dk.dradavik.epicare.dcblelibrary.sharedreg", MODE_PRIVATE);
        if((intent != null) && intent.getBooleanExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA", false))
        {
            storeDeviceAddress("");
        }
        else
            deviceAddress = retrieveDeviceAddress();
        if(intent != null && intent.getBooleanExtra("dk.dradavik.epicare.dcblelibrary.DONT_START_STICKY", false))
            return START_NOT_STICKY;
        else
            return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        actionReceiver = new ActionReceiver();
        IntentFilter actionsFilter = new IntentFilter();
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.INIT");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.DISCONNECT");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.CONNECT");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.CLOSE");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.WRITE_BYTE");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.WRITE_STRING");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.WRITE_VALUE");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.SET_LED");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.SERVICE_MODE");
        actionsFilter.addAction("dk.dansihcare.epicare.dcblelibrary.START_COUNTDOWN_TIMER");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.RESET_ADDRESS");
        actionsFilter.addAction("dk.dansihcare.epicare.dcblelibrary.CHECK_CONNECTION_STATE");
        actionsFilter.addAction("dk.dradavik.epicare.dcblelibrary.REDISCOVER_SERVICES");
        registerReceiver(actionReceiver, actionsFilter);
        handler = new Handler();
        bleReceiver = BleReceiver.getInstance(this, null);
        reStartScanning();
    }

    @Override
    public void onDestroy() {
        synchronized (initializeLock) {
            periodicReporting = false;
            if(bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                bluetoothManager.getAdapter().getBluetoothLeScanner().flushPendingScanResults(scanCallback);
                bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            }
            scanCallbackThread = null;
            scanCallback = null;
            bluetoothAdapter = null;
            bluetoothManager = null;
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
            bluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;

            unregisterReceiver(actionReceiver);

            SharedPreferences sp = getSharedPreferences("dk.dradavik.epicare.dcblelibrary.sharedreg", MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("is_started", false);
            spe.commit();
        }
        super.onDestroy();
    }

    /**
     * Handles command broadcasts by comparing the action string case-insensitively against the
     * actions registered in onCreate.
     */
    private final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.INIT"))
            initialize();
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.DISCONNECT"))
            disconnect();
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.CONNECT"))
        {
            // The address is stored before connecting, so even if this attempt fails, later
            // advertisements from that device trigger reconnects in onScanResult.
            String address = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA");
            if(address != null) {
                boolean connected = false;
                setLedOn = intent.getBooleanExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", false);
                storeDeviceAddress(address);
                if(bluetoothManager != null && bluetoothManager.getAdapter() != null)
                {
                    // Reuses the device of the existing client unless the state is 3, closing the
                    // old client before creating the new one.
                    if(bluetoothGatt != null && deviceState != 3) {
                        bluetoothGatt.close();
                        bluetoothGatt = bluetoothGatt.getDevice().connectGatt(BluetoothLeService.this, false, gattCallback);
                        if (bluetoothGatt != null) {
                            connected = true;
                            connectionState = BluetoothProfile.STATE_CONNECTING;
                        }
                    }
                    if (connected == false && bleDevices != null) {
                        BluetoothDevice device = null;
                        // If no address matches, device ends as the last list entry and the check
                        // below rejects it. An empty list leaves device null.
                        for (int ii = 0; ii < bleDevices.size(); ii++) {
                            device = bleDevices.get(ii);
                            if (address.equalsIgnoreCase(device.getAddress()))
                                break;
                        }
                        if (device != null && address.equalsIgnoreCase(device.getAddress())) {
                            bluetoothGatt = device.connectGatt(BluetoothLeService.this, false, gattCallback);
                            connectionState = BluetoothProfile.STATE_CONNECTING;
                            connected = true;
                        }
                    }
                }
                // When no connection was started, scanning restarts. Because the address is
                // already stored, the next matching advertisement reconnects.
                if(!connected){
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    reStartScanning();
                }
            }
        }
        else if (action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.CLOSE"))
        {
            // Stops scanning and drops the manager and client without restarting anything.
            // bluetoothManager must be non-null here. Any pending delayed scan start sees the null
            // manager and returns.
            periodicReporting = false;
            bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter = null;
            bluetoothManager = null;
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            bluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.WRITE_BYTE"))
        {
            // Looks up the characteristic by UUID in sensorService and writes it directly, without
            // the queue. Nothing happens when no service has been discovered or the UUID is not
            // found.
            String uuidString = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.VALUE_UUID_EXTRA");
            byte[] value = intent.getByteArrayExtra("dk.dradavik.epicare.dcblelibrary.VALUE_EXTRA");
            BluetoothGattCharacteristic bleCharacteristic;
            bleCharacteristic = sensorService == null ? null : sensorService.getCharacteristic(UUID.fromString(uuidString));
            if (bleCharacteristic != null) {
                bleCharacteristic.setValue(value);
                bluetoothGatt.writeCharacteristic(bleCharacteristic);
            }
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.WRITE_STRING"))
        {
            String uuidString = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.VALUE_UUID_EXTRA");
            String value = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.VALUE_EXTRA");
            BluetoothGattCharacteristic bleCharacteristic;
            bleCharacteristic = sensorService == null ? null : sensorService.getCharacteristic(UUID.fromString(uuidString));
            if (bleCharacteristic != null) {
                bleCharacteristic.setValue(value);
                bluetoothGatt.writeCharacteristic(bleCharacteristic);
            }
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.WRITE_VALUE"))
        {
            String uuidString = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.VALUE_UUID_EXTRA");
            // format must be one of the BluetoothGattCharacteristic FORMAT_* constants, and offset
            // is the byte position in the value. All extras default to 0.
            int value = intent.getIntExtra("dk.dradavik.epicare.dcblelibrary.VALUE_EXTRA",0);
            int format = intent.getIntExtra("dk.dradavik.epicare.dcblelibrary.VALUE_TYPE_EXTRA",0);
            int offset = intent.getIntExtra("dk.dradavik.epicare.dcblelibrary.VALUE_OFFSET_EXTRA",0);
            BluetoothGattCharacteristic bleCharacteristic;
            bleCharacteristic = sensorService == null ? null : sensorService.getCharacteristic(UUID.fromString(uuidString));
            if (bleCharacteristic != null) {
                bleCharacteristic.setValue(value, format, offset);
                bluetoothGatt.writeCharacteristic(bleCharacteristic);
            }
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.SET_LED"))
        {
           if(sensorService != null) {
               // The close-sensor request takes precedence and is written through the queue.
               // Otherwise the LED on/off byte is written directly, and only when a GATT client
               // exists.
               byte status = intent.getBooleanExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", false) ? GattAttributes.SET_LED_ON : GattAttributes.SET_LED_OFF;
               byte closeSensor = intent.getBooleanExtra("dk.dradavik.epicare.dcblelibrary.CLOSE_SENSOR_EXTRA", false) ? GattAttributes.CLOSE_SENSOR : 0;
               BluetoothGattCharacteristic bleCharacteristic;
               bleCharacteristic = sensorService.getCharacteristic(UUID.fromString(GattAttributes.DC_SENSOR_SET_LED));
               if(bleCharacteristic != null && closeSensor == GattAttributes.CLOSE_SENSOR){
                   bleCharacteristic.setValue(closeSensor, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                   writeCharacteristicToQueue(bluetoothGatt, bleCharacteristic);
               }
               else if (bleCharacteristic != null && bluetoothGatt != null) {
                   bleCharacteristic.setValue(status, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                   bluetoothGatt.writeCharacteristic(bleCharacteristic);
               }
           }
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.SERVICE_MODE")){
            // Request service mode for the firmware update
            BluetoothGattCharacteristic bleCharacteristic;
            // Stores the firmware file path and closes any file left from an earlier update, so
            // the next page request reopens it. The fixed string is written to the admin
            // characteristic only when not already in state 4. Admin notifications after that put
            // the service in state 4 and request pages.
            bleCharacteristic = sensorService == null ? null : sensorService.getCharacteristic(UUID.fromString(GattAttributes.DC_SENSOR_ADMIN_SERVICE));
            String fwUpdatePath = intent.getStringExtra("dk.dradavik.epicare.dcblelibrary.SERVICE_MODE");
            fwUpdateFile = new File(fwUpdatePath);
            try {
                if (file != null)
                    file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            file = null;
            if(fwUpdateFile != null && deviceState != 4 && bleCharacteristic != null){
                String data = "2D47F62PP9O2Q748MC+S";
                bleCharacteristic.setValue(data);
                writeCharacteristicToQueue(bluetoothGatt, bleCharacteristic);
            }
        }
        else if(action.equalsIgnoreCase("dk.dansihcare.epicare.dcblelibrary.START_COUNTDOWN_TIMER")){
            // Runs for 30 s and ticks every second. It cancels itself once connected; if it
            // finishes without a connection, it marks the state disconnected and restarts
            // scanning.
            reconnectTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if(connectionState == BluetoothProfile.STATE_CONNECTED)
                        cancel();
                }

                @Override
                public void onFinish() {
                    if(connectionState != BluetoothProfile.STATE_CONNECTED) {
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        reStartScanning();
                    }
                }
            }.start();
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.RESET_ADDRESS")){
            // With the stored address cleared, scan results after the disconnect go to
            // reportScanData instead of reconnecting.
            deviceAddress = "";
            storeDeviceAddress(deviceAddress);
            disconnect();
        }

        else if(action.equalsIgnoreCase("dk.dansihcare.epicare.dcblelibrary.CHECK_CONNECTION_STATE")){
            // Replies with the current state and address. device_new and send_sms are both false.
            Intent connectionIntent = new Intent("dk.dradavik.epicare.free.CONNECTION_STATE");
            connectionIntent.putExtra("device_connection_state", connectionState);
            connectionIntent.putExtra("device_address", deviceAddress);
            connectionIntent.putExtra("device_new", false);
            connectionIntent.putExtra("send_sms", false);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionIntent);
        }
        else if(action.equalsIgnoreCase("dk.dradavik.epicare.dcblelibrary.REDISCOVER_SERVICES"))
        {
            // A count of 3 rebuilds the scan through initialize. Otherwise services are
            // rediscovered on the current client, or, without a client, disconnect runs and
            // scanning restarts.
            int count = intent.getIntExtra("dk.dradavik.epicare.dcblelibrary.REDISCOVER_COUNT", 0);
            if(count == 3)
            {
                initialize();
            }
            else if(bluetoothGatt != null)
                bluetoothGatt.discoverServices();
            else
                disconnect();
        }
        }
    }
    BleReceiver bleReceiver;
}
