/*
 * Pairs a bee device over Wi-Fi: it finds the bee's access point, joins it and sends it the gate
 * serial stored on the phone. The save button makes sure a location provider is on and starts a
 * Wi-Fi scan; scanReceiver lists nearby networks whose names contain "bee" and lets the user pick
 * one. Choosing one requests a Wi-Fi network, joins the chosen one as an open network, and a
 * worker thread retries an HTTP POST of the serial until it succeeds or the attempts run out.
 * After a success, the device's web page opens in the browser and configured is set, so the next
 * onResume disconnects from the bee networks. A local broadcast announcing a connected bee closes
 * the progress dialog and offers to move to the bee list.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import it.evvaria.activity.R;
import it.evvaria.model.SmartBee;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WifiBeeFragment  extends Fragment implements View.OnClickListener {
    /**
     * Kept so the bee-connected snackbar has a view to attach to.
     */
    private View rootView;
    private Button saveButton;
    /**
     * Shared by the click handler, the scan dialog, the worker thread, the location check and the
     * broadcast receiver. It is replaced several times, and each reader uses whichever dialog it
     * points to at that moment.
     */
    private ProgressDialog progressDialog;
    private BroadcastReceiver beeConnectedReceiver;
    WifiManager wifiManager;
    /**
     * Written by the worker thread after the serial is sent, and read in onResume to drop the bee
     * networks.
     */
    private Boolean configured = false;

    /**
     * Wraps a value in double quotes, the form WifiConfiguration.SSID and WifiInfo.getSSID use for
     * UTF-8 names. For example, bee01 becomes "bee01".
     */
    public static String quote(String s) {
        return "" + '"' + s + '"';
    }

    /**
     * securityMode is used as a KeyMgmt bit index: 0 is NONE (open) and 1 is WPA_PSK. The method
     * returns CONNECTED only if the phone is already on that network; otherwise it starts a
     * connection and returns CONNECTING without waiting for it. The only caller in this file
     * passes mode 0 and a null key.
     */
    public DetailedState connectToWifi(int securityMode, String ssid, String key) {
        String TAG = "WifiBeeFragment";
        Log.d(TAG, "connectToWiFi() called with: securityType = [" + securityMode + "], ssid = [" + ssid + "], key = [" + (key != null ? "***" : null) + "]");
        String CurrentSSID = wifiManager.getConnectionInfo().getSSID();
        Log.d(TAG, "Current Ssid " + CurrentSSID);

        // Turns the supplicant state into a DetailedState, so "connected" here means the
        // supplicant has finished associating, not that there is internet access.
        DetailedState currentState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());

        // getSSID returns the name quoted for UTF-8 names, which is why it is compared against
        // quote(ssid).
        if (currentState == DetailedState.CONNECTED && CurrentSSID.equals(quote(ssid))){
            Log.d(TAG, "Already connected");
            return DetailedState.CONNECTED;
        }

        // Tracks the highest priority among saved networks so the chosen network can be placed
        // above all of them. For example, if saved priorities are 3 and 7, the chosen network gets
        // 8.
        int maxPriority = 0;
        WifiConfiguration wifi = null;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        for(WifiConfiguration network : configuredNetworks) {
            int priority = network.priority;
            if (priority > maxPriority) {
                maxPriority = priority;
            }
            // A saved network is reused only if its SSID matches and its key management includes
            // the mode bit; for mode 1 the stored key must also equal key. If several match, the
            // last one in the list wins.
            if(network.SSID.equals(quote(ssid))) {
                if(network.allowedKeyManagement.get(securityMode)) {
                    Log.d(TAG, "Saved preshared key is " + (network.preSharedKey != null ? "***" : null));
                    if( (securityMode == 1 && network.preSharedKey != null && network.preSharedKey.equals(key)) || securityMode == 0 ) {
                        wifi = network;
                    }
                }
            }
        }

        if(wifi != null) {
            wifi.priority = maxPriority + 1;
            wifiManager.updateNetwork(wifi);
            // Passing true disables every other saved network, so only this one is eligible before
            // reconnect is called.
            wifiManager.enableNetwork(wifi.networkId, true);
            wifiManager.reconnect();
            Log.d(TAG, "Connection exists in past, enabling and connecting priority = " + maxPriority);
            return NetworkInfo.DetailedState.CONNECTING;
        }
        // No matching saved network exists, so a new configuration is added with top priority.
        wifi = new WifiConfiguration();
        wifi.SSID = quote(ssid);
        wifi.priority = maxPriority + 1;
        wifi.status = WifiConfiguration.Status.ENABLED;

        // Sets up WPA/WPA2 personal with both TKIP and CCMP ciphers, and stores the key quoted,
        // the form used for an ASCII passphrase.
        if (securityMode == 1) {
            wifi.preSharedKey = quote(key);
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        } else {
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        Log.d(TAG, "Attempting new wifi connection, setting priority number to, connecting " + wifi.priority);
        // Disconnecting first makes the device leave its current network before the new one is
        // enabled exclusively and joined.
        int networkId = wifiManager.addNetwork(wifi);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        return NetworkInfo.DetailedState.CONNECTING;
    }

    /**
     * Registered in onCreateView and again on each save tap, and unregistered in onStop and when
     * the progress dialog is cancelled. Each time scan results arrive, it builds a list of unique
     * network names containing "bee" in any case, and it opens a new pick dialog for every
     * non-empty result.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(wifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                List<String> filteredScanResults = new ArrayList<String>();
                for (final ScanResult result : scanResults) {
                    if (result.SSID != null) {
                        // Matching ignores case, so both MyBee_01 and Beehive pass.
                        if (result.SSID.toLowerCase().contains("bee")) {
                            // Several access points can broadcast the same name, so each name is
                            // listed only once.
                            if( !filteredScanResults.contains(result.SSID) ){
                                filteredScanResults.add(result.SSID);
                            }
                        }
                    }
                }
                if( filteredScanResults.size() >  0){

                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // Set the message to display
                    alert.setTitle("Nuovo Dispositivo Trovato");
                    alert.setMessage("Sono stati trovati "+filteredScanResults.size()+" nuovi dispositivo Acme da configurare. Scegli il dispositivo per configurare il tuo WiFi.");

                    // Spinner to choose the device
                    final ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,filteredScanResults.toArray(new String[0]));
                    // The spinner sits inside a padded layout so it is not flush against the
                    // dialog edges.
                    LinearLayout spinnerContainer= new LinearLayout(getActivity());
                    spinnerContainer.setPadding(40,40,40,40);
                    final Spinner ssidSpinner= new Spinner(getActivity());
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    ssidSpinner.setLayoutParams(params);
                    ssidSpinner.setAdapter(ssidAdapter);
                    spinnerContainer.addView(ssidSpinner);
                    alert.setView(spinnerContainer);

                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if( progressDialog != null && progressDialog.isShowing() ) {
                                progressDialog.cancel();
                            }
                            // Asks for a Wi-Fi network. The callback unregisters itself on its
                            // first onAvailable, so the join and serial upload start at most once
                            // for each OK tap.
                            final ConnectivityManager mConnectivityManager  = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
                            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                            mConnectivityManager.requestNetwork(requestBuilder.build(), new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    mConnectivityManager.unregisterNetworkCallback(this);
                                    String ssid =  ssidSpinner.getSelectedItem().toString();
                                    // The result is ignored and the join is not awaited, which is
                                    // why the POST below is retried.
                                    connectToWifi(0, ssid, null);
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage("Configurazione "+ssid+" in corso...Attendi...");
                                    progressDialog.show();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // Makes up to 50 attempts with a one-second sleep
                                            // after each one, including the successful one, and
                                            // stops as soon as sendGateSerial returns true. An
                                            // attempt that throws is logged and counts as a
                                            // failure.
                                            boolean serialSent = false;
                                            for(int i=0;i<50 && !serialSent;i++)
                                                try {
                                                    serialSent = sendGateSerial("http://192.168.1.1");
                                                    Thread.sleep(1000);
                                                }catch (Exception e) {
                                                    e.printStackTrace();
                                            }
                                            try{
                                            // Dialogs may only be touched on the UI thread, so the
                                            // progress dialog is closed through runOnUiThread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if( progressDialog != null && progressDialog.isShowing() ) {
                                                        progressDialog.cancel();
                                                    }
                                                }
                                            });
                                            // On failure, the same dialog object is reused to show
                                            // an error message instead of building a new one.
                                            if (!serialSent) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        progressDialog.setMessage("Errore Configurazione! Riprova");
                                                        progressDialog.show();
                                                    }});
                                            }else{
                                                // Opens the device's own web page in the browser.
                                                // Setting configured makes onResume disconnect from
                                                // the bee networks when the user comes back.
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://192.168.1.1"));
                                                startActivity(browserIntent);
                                                configured=true;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        progressDialog.setMessage("Configurazione avvenuta!");
                                                        progressDialog.show();
                                                    }});
                                            }
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }}
                                    }).start();
                                }
                            });
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, null);
                    alert.show();
                }
            }
        }
    };

    /**
     * If neither the GPS nor the network provider is on, the save button is disabled and the Play
     * services settings API is asked, with setAlwaysShow, to prompt the user to turn location on.
     * The answer comes back in onActivityResult with request code 1000. Otherwise the button is
     * enabled, and a rescan starts if the search is still in progress.
     */
    void checkLocationSettings(){

        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            // A provider query that throws is treated as that provider being off.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if (!gps_enabled && !network_enabled) {
            saveButton.setEnabled(false);
            final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                        }
                        @Override
                        public void onConnectionSuspended(int result) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Log.d("Location error","Location error " + result.getErrorCode());
                        }
                    }).build();
            mGoogleApiClient.connect();
            // Low power, with a 30-second interval and a 5-second fastest interval. The request
            // only describes the settings to check; no location updates are asked for.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    // The client exists only for this one check, so it is disconnected as soon as
                    // the result arrives.
                    mGoogleApiClient.disconnect();
                    final Status status = result.getStatus();
                    result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(getActivity(), 1000);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            });
        } else {
            saveButton.setEnabled(true);
            if( progressDialog != null && progressDialog.isShowing() ){
                // A rescan starts only while the search dialog is showing.
                wifiManager.startScan();
            }
        }
    }

    /**
     * Sends the body serial=<stored value> as a POST to baseIp plus /setGateSerial, and returns
     * true only when the response code is 200. For example, a stored serial ABC gives the body
     * serial=ABC. With no serial saved, it returns false without any network call. It does
     * blocking I/O, so it is called from the worker thread.
     */
    boolean sendGateSerial(String baseIp){
        boolean isSet = false;
        HttpURLConnection connection = null;
        try{
            final String POST_PARAMS;
            SharedPreferences prefs = getContext().getApplicationContext().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
            String defaultGateId = prefs.getString("defaultGateSerial", null);
            if( defaultGateId != null )
                POST_PARAMS = "serial="+defaultGateId;
            else
                return isSet;
            URL url = new URL(baseIp+"/setGateSerial");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(POST_PARAMS);
            wr.flush();
            wr.close();
            connection.connect();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // The body is read only so it can be logged. getInputStream throws for error status
            // codes, so those end in the catch and return false.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            Log.d("RESPONSE SET SERIAL","RESPONSE SET SERIAL" + response.toString());
            if( connection.getResponseCode() == 200 )
                isSet = true;
        }catch(Exception e) {
            e.printStackTrace();
        } finally{
            // The connection is released even when an exception ends the attempt early.
            if ( connection != null) {
                connection.disconnect();
            }
        }
        return isSet;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Rescans after the location settings dialog closes, whatever the user chose. Location
        // switched on there lets the bee be saved again.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) saveButton.setEnabled(true);
            wifiManager.startScan();
        }
    }

    /**
     * Only the save button is handled. Each tap registers scanReceiver again, starts a scan and
     * shows a new searching dialog.
     */
    public void onClick(View v) {
        if (v == saveButton) {
            // The location check runs only from Lollipop (API 21) onward.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                checkLocationSettings();
            }
            getActivity().registerReceiver(scanReceiver, new IntentFilter(wifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getResources().getString(R.string.msgheadprogram_sub));
            // Both cancelling the dialog and pressing its button unregister scanReceiver. The try
            // blocks absorb the exception thrown when the receiver is already unregistered.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        getActivity().unregisterReceiver(scanReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            progressDialog.setButton( DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try {
                        getActivity().unregisterReceiver(scanReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //this method is called if the user selects cancel
                    progressDialog.cancel();
                }
            });

            // Shows the new searching dialog. Since this is a click callback, it already runs on
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.cancel();
                    }
                    progressDialog.show();
                }});

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_new_bee, container, false);
        getActivity().setTitle("Associa Bee Wifi");
        saveButton = (Button) rootView.findViewById(R.id.saveNewBee);
        saveButton.setOnClickListener(this);
        final Context context = getContext().getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The receiver is registered as soon as the view is created, so scan results that arrive
        // before the first tap are handled too.
        getActivity().registerReceiver(scanReceiver, new IntentFilter(wifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Keeps the screen on while pairing; onDestroyView clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter actionBeeConnectedChanged = new IntentFilter("UPD_List_Bess_Connected");

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ){
            checkLocationSettings();
        }

        // The receiver is kept in a field so onDestroyView can unregister exactly this instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(beeConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SmartBee smartBee = (SmartBee) intent.getSerializableExtra("msg");
                if (smartBee != null) {
                    // Only the first entry of the message's data array is used for the name.
                    final SmartBee.Data data = smartBee.getData()[0];
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.cancel();
                    }
                    Snackbar snackbar = Snackbar.make(rootView, data.getName()+" Connessa", Snackbar.LENGTH_LONG);
                    snackbar.setAction("OK, TERMINA RICERCA", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switches to the bee list with empty arguments and adds the change to
                            // the back stack, so Back returns here. executePendingTransactions
                            // applies the change at once.
                            Fragment fragment = new SmartBeeListFragment2();
                            Bundle args = new Bundle();
                            fragment.setArguments(args);

                            getFragmentManager().beginTransaction()
                                    .addToBackStack(null)
                                    .replace(R.id.content_frame, fragment).commit();

                            getFragmentManager().executePendingTransactions();
                        }
                    });
                    snackbar.show();

                }
            }
        }, actionBeeConnectedChanged);

        return rootView;
    }


    /**
     * While configured is true, every resume disconnects, disables each saved network whose name
     * contains "bee" in any case, then reconnects, so the phone falls back to another saved
     * network after the browser step.
     */
    public void onResume() {
        super.onResume();
        if( configured ) {
            wifiManager.disconnect();
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null)
            for (WifiConfiguration network : configuredNetworks) {
                if (network.SSID.toLowerCase().contains("bee")){
                    wifiManager.disableNetwork(network.networkId);
                }
            }
            wifiManager.reconnect();
        }
    }

    /**
     * Stops scan callbacks while the fragment is not visible. The catch covers a receiver that the
     * progress dialog already unregistered.
     */
    public void onStop(){
        super.onStop();
        try {
            getActivity().unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Unregisters the bee-connected receiver, so no report reaches the view once it is gone. */
    public void onDestroyView(){
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(beeConnectedReceiver);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
