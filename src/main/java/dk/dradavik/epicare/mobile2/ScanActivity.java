/*
 * Lets the user pick a sensor from a live BLE scan list and confirm it. The choice goes back to
 * the caller through the launching intent. onResume restarts BluetoothLeService and registers for
 * BleReceiver callbacks, and those callbacks then drive the screen: deviceAddresses fills the
 * list, and a tap broadcasts CONNECT or DISCONNECT and starts a 10-second timeout. The first
 * alarmState report while connecting cancels that timeout, blinks the sensor LED and asks the user
 * to verify the sensor. Confirming returns RESULT_OK with a "charging" extra, while declining
 * resets the address and goes back to searching.
 */
package dk.dradavik.epicare.mobile2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.dradavik.epicare.dcblelibrary.BleReceiver;
import dk.dradavik.epicare.dcblelibrary.BluetoothLeService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScanActivity extends AppCompatActivity implements ServiceConnection, BleReceiver.Callbacks {

    ScanListAdapter scanListAdapter = null;
    ListView scanList = null;
    BluetoothLeService service;
    ComponentName name;
    IBinder binder;
    BleReceiver bleReceiver = null;
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog;
    ProgressDialog connectingDialog = null;
    AlertDialog errorDialog;
    /**
     * Set by a row tap. Cleared by the timeout, by either verification button and by Back.
     * alarmState opens the verification dialog only while this is true.
     */
    boolean connecting = false;
    /**
     * Latest address-to-RSSI map from the service, kept by reference. alarmState and
     * connectionState build the adapter from it if no list has arrived yet, so it may still be
     * null there.
     */
    LinkedHashMap<String, Integer> devices;
    /**
     * The launching intent, reused as the result intent so the "charging" extra written by
     * chargingState travels back to the caller.
     */
    Intent parentIntent = null;
    /**
     * 10-second connection timeout, started by a row tap and cancelled by alarmState or onPause.
     */
    CountDownTimer timer;
    /**
     * Repeating LED request timer. Its onFinish restarts it, so it runs until one of the explicit
     * cancel calls.
     */
    CountDownTimer ledTimer;
    /**
     * Set at the first non-empty list while the search dialog shows, so the second such list
     * dismisses the dialog. Nothing in this class resets it, so afterwards one non-empty list is
     * enough.
     */
    boolean deviceListRefreshedTwice = false;
    /**
     * Last value reported by chargingState, copied into the result intent on confirmation.
     */
    boolean charging = false;

    @Override
    public void onBackPressed() {

        connecting = false;

        // The LED timer restarts itself, so without this cancel it would keep broadcasting SET_LED
        // every 5 s after the screen closes.
        if (ledTimer != null) {
            ledTimer.cancel();
        }

        // Sends the same RESET_ADDRESS broadcast as the No button before leaving.
        Intent resetAddressIntent = new Intent("dk.dradavik.epicare.dcblelibrary.RESET_ADDRESS");
        sendBroadcast(resetAddressIntent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppInFocusService.setViewToFullscreen(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);

        parentIntent = getIntent();
    }

    @Override
    protected void onResume() {
        // Emptying the old list before the search dialog appears makes each return to the screen
        // start blank instead of showing stale scan results.
        if (devices != null) {devices.clear();}
        if (scanListAdapter != null) {scanListAdapter.setDevicesMap(null); scanListAdapter.notifyDataSetChanged();}
        super.onResume();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.scan_searching));
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // Reset interal state
        Intent serviceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // Stopping the service, clearing the stored address and starting the service again 3 s
        // later forces a fresh scan with no sensor selected.
        stopService(serviceIntent);
        PreferencesSingleton.store_bluetooth_adr("", this);

        // This delayed start is not cancelled in onPause, so it still runs if the user leaves
        // within the 3 s.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        Intent serviceStart = new Intent(getApplicationContext(), BluetoothLeService.class);
                        serviceStart.putExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA", true);
                        startService(serviceStart);
                    }
                }, 3000);

        // Attaches this activity for callbacks. onPause detaches it with
        // BleReceiver.clearCallback().
        bleReceiver = BleReceiver.getInstance(this, this);
        NotificationInfo.getInstance(this).Update_notification_status(
                4,
                false,
                true, true);

        scanList = (ListView) this.findViewById(R.id.listView);

        scanList.setOnItemClickListener(new SelectionListener());

    }

    @Override
    protected void onPause() {
        // Dismisses every dialog and the connection timeout so none of them fire on a paused
        // screen, then detaches from BleReceiver. ledTimer keeps running and is stopped only in
        // onDestroy, on Back or by the dialog buttons.
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        connectingDialog = null;
        if (timer != null) {
            timer.cancel();
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        BleReceiver.clearCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ledTimer != null) {
            ledTimer.cancel();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.name = name;
        this.binder = binder;
        // The cast requires the binder to come from BluetoothLeService.
        this.service = ((BluetoothLeService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void deviceAddresses(LinkedHashMap<String, Integer> deviceAddresses) {

        devices = deviceAddresses;

        // Only dismiss the search dialog after at least the second refresh of a list that has found nearby devices.
        if (progressDialog != null && progressDialog.isShowing() && deviceAddresses != null && deviceAddresses.size() > 0 && deviceListRefreshedTwice) {
            progressDialog.dismiss();
        } else if (progressDialog != null && progressDialog.isShowing() && deviceAddresses != null && deviceAddresses.size() > 0) {
            deviceListRefreshedTwice = true;
        }

        for (Map.Entry<String, Integer> entry : deviceAddresses.entrySet()) {
            String buildStr = "Found device: " + entry.getKey() + " RSSI: " + entry.getValue();
        }

        // The adapter is created on the first list. After that, setDevicesMap merges entries, so
        // an address missing from a later scan stays listed with its last RSSI.
        if (scanListAdapter == null) {
            scanListAdapter = new ScanListAdapter(this, deviceAddresses);
            scanList.setAdapter(scanListAdapter);
        } else {
            scanListAdapter.setDevicesMap(deviceAddresses);
            scanListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void alarmState(final boolean alarmActive, int alarmResetDelay) {

        // Runs on every alarm report, whether or not a connection attempt is under way.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // Only a report that arrives after a tap and before the 10 s timeout opens verification.
        // SET_LED is sent at once and then every 5 s.
        if (connecting) {
            Intent setLedIntent = new Intent("dk.dradavik.epicare.dcblelibrary.SET_LED");
            setLedIntent.putExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", true);
            sendBroadcast(setLedIntent);

            // onTick is empty. onFinish resends SET_LED and calls start again, which gives a
            // 5-second cycle.
            ledTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Intent setLedIntent = new Intent("dk.dradavik.epicare.dcblelibrary.SET_LED");
                    setLedIntent.putExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", true);
                    sendBroadcast(setLedIntent);

                    ledTimer.start();
                }
            }.start();

            // Cancelling the timeout keeps the failure dialog from appearing over the verification
            // dialog.
            timer.cancel();
            // Not cancelable, so it closes only through Yes or No (or onPause).
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_sensor_select_verification_title)
                    .setMessage(R.string.alert_sensor_select_verificaiton_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            connecting = false;

                            dialog.dismiss();
                            Toast.makeText(ScanActivity.this, ScanActivity.this.getResources().getString(R.string.log_sensor_connected), Toast.LENGTH_LONG).show();

                            ledTimer.cancel();
                            // Rewriting the extra just before setResult makes the result carry the
                            // latest charging value.
                            parentIntent.putExtra("charging", charging);

                            setResult(Activity.RESULT_OK, parentIntent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            connecting = false;

                            dialog.dismiss();
                            ledTimer.cancel();

                            // Resets the address, disconnects, and clears both the list and the
                            // stored address. The search dialog then reopens, and the next
                            // non-empty deviceAddresses call dismisses it.
                            Intent resetAddressIntent = new Intent("dk.dradavik.epicare.dcblelibrary.RESET_ADDRESS");
                            sendBroadcast(resetAddressIntent);
                            Intent disconnectIntent = new Intent("dk.dradavik.epicare.dcblelibrary.DISCONNECT");
                            sendBroadcast(disconnectIntent);
                            scanListAdapter.setDevicesMap(null);
                            scanListAdapter.notifyDataSetChanged();

                            PreferencesSingleton.store_bluetooth_adr("",ScanActivity.this);

                            // Select sensor didn't succeed - start over
                            progressDialog = new ProgressDialog(ScanActivity.this);
                            progressDialog.setTitle(getResources().getString(R.string.scan_searching));
                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    }).show();
        }

        // In this branch the adapter may start from a null map, which gives an empty list, and
        // alarmActive is not stored.
        if (scanListAdapter == null) {
            scanListAdapter = new ScanListAdapter(this, devices);
            scanList.setAdapter(scanListAdapter);
        } else {
            scanListAdapter.alarmState = alarmActive;
            scanListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void connectionState(final String deviceAddress, int state) {
        // The stored state is what SelectionListener reads to choose between CONNECT and
        // DISCONNECT.
        if (scanListAdapter == null) {
            scanListAdapter = new ScanListAdapter(this, devices);
            scanList.setAdapter(scanListAdapter);
        } else {
            scanListAdapter.connectionState = state;
            scanListAdapter.notifyDataSetChanged();
        }

        // Insert/delete device address

        String deviceAddressFromSettings = PreferencesSingleton.retrieve_bluetooth_adr(this);

        // STATE_CONNECTED stores the address only when it differs ignoring case. Every other
        // state, including connecting, clears the stored address to "".
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (!deviceAddressFromSettings.equalsIgnoreCase(deviceAddress)) {
                PreferencesSingleton.store_bluetooth_adr(deviceAddress, this);
            }
        } else {
            PreferencesSingleton.store_bluetooth_adr("", this);
        }
    }

    @Override
    public void batteryLevel(int voltage) {
        // Intentionally kept empty
    }

    @Override
    public void version(int version) {
        // Intentionally kept empty
    }

    @Override
    public void error(boolean status) {
        // Intentionally kept empty
    }

    @Override
    public void chargingState(boolean charging) {
        this.charging = charging;
        // Written immediately as well, so the result intent always holds the latest value.
        parentIntent.putExtra("charging", charging);
    }

    /**
     * Holds its own insertion-ordered map, so rows keep the order in which addresses first
     * appeared.
     */
    private final class ScanListAdapter extends BaseAdapter {

        Context context = null;
        LinkedHashMap<String, Integer> devices; // As parameter sent in from Bluetooth service
        boolean alarmState;
        public int connectionState;

        public ScanListAdapter(Context context, LinkedHashMap<String, Integer> deviceMapFromService) {
            this.context = context;
            if (deviceMapFromService != null)
                setDevicesMap(deviceMapFromService);
        }

        /**
         * Null clears the map. Otherwise each entry is put, so nothing is removed. Example: held
         * {A:-60, B:-70}, given {B:-65, C:-80}, the result is {A:-60, B:-65, C:-80}.
         */
        public void setDevicesMap(LinkedHashMap<String, Integer> devices) {
            if (this.devices == null) {
                this.devices = new LinkedHashMap<String, Integer>();
            }
            if (devices != null) {
                for (Map.Entry<String, Integer> deviceEntry : devices.entrySet()) {
                    this.devices.put(deviceEntry.getKey(), deviceEntry.getValue());
                }
            } else {
                this.devices.clear();
            }
        }

        public int getCount() {
            return (devices != null) ? devices.size() : 0;
        }

        /**
         * Steps the iterator position+1 times, so position 0 gives the first entry and the cost
         * grows with position. A position at or past the size throws NoSuchElementException.
         */
        public Object getItem(int position) {
            Iterator<Map.Entry<String, Integer>> it = devices.entrySet().iterator();
            Map.Entry entry = null;
            for (int i = 0; i<=position; i++){
                entry = it.next();
            }
            return entry;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Inflates a new row on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View row;
            row = inflater.inflate(R.layout.scan_list_view, null);

            TextView tvAddress = (TextView)row.findViewById(R.id.scan_address);
            ImageView imgRssi = (ImageView)row.findViewById(R.id.scan_rssi);

            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) getItem(position);
            tvAddress.setText(entry.getKey());
            // RSSI is negative, so it is negated into a positive image level. For example, -67
            // becomes level 67.
            imgRssi.setImageLevel(entry.getValue()*-1);

            return row;
        }
    }

    private class SelectionListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // Reads the tapped row's address before deciding which broadcast to send.
            String address = ((Map.Entry<String, Integer>)scanListAdapter.getItem(position)).getKey();

            // CONNECT is the default. DISCONNECT is used only when the last reported state is
            // STATE_CONNECTED, and any other state keeps CONNECT.
            Intent connectIntent = new Intent("dk.dradavik.epicare.dcblelibrary.CONNECT");

            if (scanListAdapter != null) {
                if (scanListAdapter.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    connectIntent = new Intent("dk.dradavik.epicare.dcblelibrary.DISCONNECT");
                } else if (scanListAdapter.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    connectIntent = new Intent("dk.dradavik.epicare.dcblelibrary.CONNECT");
                }
            }
            connectIntent.putExtra("dk.dradavik.epicare.dcblelibrary.ADDRESS_EXTRA", address);
            connectIntent.putExtra("dk.dradavik.epicare.dcblelibrary.SET_LED_EXTRA", true);
            sendBroadcast(connectIntent);

            scanList.setItemChecked(position, true);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The connecting dialog replaces the search dialog.
            connectingDialog = new ProgressDialog(ScanActivity.this);
            connectingDialog.setMessage(getResources().getString(R.string.scan_connecting));
            connectingDialog.show();

            // Must be true before the sensor's first alarmState report arrives, or no verification
            // dialog opens.
            connecting = true;

            // If alarmState does not cancel it within 10 s, onFinish closes the connecting dialog
            // and clears connecting so later reports are ignored. It then shows a failure dialog
            // whose single button only dismisses it.
            timer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (connectingDialog.isShowing()) {
                        connectingDialog.dismiss();
                    }
                    connecting = false;
                    errorDialog = new AlertDialog.Builder(ScanActivity.this)
                            .setTitle(R.string.alert_sensor_select_failed_title)
                            .setMessage(R.string.alert_sensor_select_failed_text)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }.start();
        }
    }
}
