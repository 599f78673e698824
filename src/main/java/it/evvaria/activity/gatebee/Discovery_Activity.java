/*
 * Runs timed Bluetooth LE scans and shows each device found once, by name and address. startScan
 * is reached from onCreate, the permission reply, the Bluetooth-enable reply or the button. It
 * clears the lists, starts the scan and posts stopScan for SCAN_PERIOD later. Scan results hop to
 * the UI thread and go through addDevice. stopScan, run by the timer or by onPause, resets the
 * progress bar, button and status. The flag scanning keeps a second scan from starting and late
 * results from being added.
 */
package it.evvaria.activity.gatebee;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wi-Fi settings of a gate that has Bluetooth and Wi-Fi (Details_Smart_Gate_Activity's sheet, only
 * when the phone has Bluetooth LE; no extras). It looks for the gate over Bluetooth LE: a 10 s
 * scan lists the devices in range by name and address, and the button scans again.
 */
public class Discovery_Activity extends AppCompatActivity {

    /**
     * Request codes told apart in onActivityResult and onRequestPermissionsResult.
     */
    static final int ENABLE_BLUETOOTH_REQUEST = 1;
    static final int LOCATION_PERMISSION_REQUEST = 2;
    /**
     * Scan length in milliseconds, after which the posted stopScan ends the scan.
     */
    static final long SCAN_PERIOD = 10000;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Created with the activity on the main thread, so the timed stopScan runs there too.
     */
    Handler handler = new Handler();
    /**
     * True from a successful startLeScan until stopScan; startScan refuses while it holds, and
     * addDevice drops results when it does not.
     */
    boolean scanning = false;

    ProgressBar progressBar;
    TextView statusText;
    Button scanButton;
    /**
     * Rows of the list adapter; addresses grows and is cleared along with it and only serves to
     * spot repeats.
     */
    List<HashMap<String, String>> devices = new ArrayList<>();
    List<String> addresses = new ArrayList<>();
    SimpleAdapter adapter;

    final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Called on a binder thread; the list changes on the UI thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.wifisettings);

        progressBar = (ProgressBar) findViewById(R.id.progress_discovery);
        statusText = (TextView) findViewById(R.id.text_discovery);
        scanButton = (Button) findViewById(R.id.button_discovery);
        ListView listView = (ListView) findViewById(R.id.list_discovery);

        adapter = new SimpleAdapter(this, devices, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // No manager or no adapter means no Bluetooth: the screen stays with a message and a
        // disabled button.
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        if (bluetoothAdapter == null) {
            statusText.setText(R.string.ble_unavailable);
            scanButton.setEnabled(false);
            return;
        }

        // From Android 6 a Bluetooth LE scan returns nothing without the location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        else
            startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startScan();
            else
                statusText.setText(R.string.ble_permission);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ENABLE_BLUETOOTH_REQUEST) {
            // RESULT_OK means Bluetooth was turned on in the system prompt, so startScan now
            // passes its isEnabled check.
            if (resultCode == RESULT_OK)
                startScan();
            else
                statusText.setText(R.string.ble_unavailable);
        }
    }

    /**
     * Asks to turn Bluetooth on when it is off; otherwise clears the list and scans for
     * SCAN_PERIOD.
     */
    void startScan() {
        if (bluetoothAdapter == null || scanning)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            // The system prompt answers in onActivityResult, which calls startScan again when
            // Bluetooth was turned on.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST);
            return;
        }
        // Cleared before each scan so the list shows only devices seen in this run.
        devices.clear();
        addresses.clear();
        adapter.notifyDataSetChanged();

        // startLeScan returns false when the scan could not start; scanning then stays false and
        // the button stays usable.
        if (!bluetoothAdapter.startLeScan(scanCallback)) {
            statusText.setText(R.string.erroreoper);
            return;
        }
        scanning = true;
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.ble_searching);
        scanButton.setEnabled(false);
        handler.postDelayed(stopScan, SCAN_PERIOD);
    }

    void stopScan() {
        // Removes any pending timer on every call, so after onPause stops a scan early, a stale
        // timer cannot cut short a scan started again within the next 10 s.
        handler.removeCallbacks(stopScan);
        if (!scanning)
            return;
        scanning = false;
        // A failing stopLeScan is only logged, so the controls are still reset.
        try {
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
        scanButton.setEnabled(true);
        if (devices.isEmpty())
            statusText.setText(R.string.resultnot);
        else
            statusText.setText("");
    }

    /**
     * One row per device address; a device without a name shows its address.
     */
    void addDevice(final BluetoothDevice device) {
        // A device advertises many times during one scan; five reports from the same address still
        // give one row.
        if (!scanning || addresses.contains(device.getAddress()))
            return;
        addresses.add(device.getAddress());
        devices.add(new HashMap<String, String>() {
            {
                put("name", device.getName() != null ? device.getName() : device.getAddress());
                put("address", device.getAddress());
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing restarts the scan when the screen comes back; the button does.
        stopScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
