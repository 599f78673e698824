package it.evvaria.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import it.evvaria.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the action of an NFC tag read by Nfc_Activity: the extra "nfcdata" is the JSON array of
 * actuator ids NfcWriteFragment wrote on the tag, and each of them is toggled (REST
 * toggleActuators) for the signed-in user.
 */
public class Service_NFC extends IntentService {

    private static final String TAG = "Service_NFC";

    public Service_NFC() {
        super("Service_NFC");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("nfcdata") == null) {
            return;
        }
        // Without a signed-in user there is no token to send the command with.
        if (getSharedPreferences("EVVARIA", MODE_PRIVATE).getString("token", null) == null) {
            return;
        }
        try {
            JSONArray actuators = new JSONArray(intent.getStringExtra("nfcdata"));
            if (actuators.length() == 0) {
                return;
            }
            JSONObject response = new ApiClient(this).toggleActuators(actuators);
            Log.d(TAG, "toggleActuators status " + response.optInt("status", -1));
        } catch (Exception e) {
            // A tag that is not an id array, no network or a refused call: nothing is toggled.
            e.printStackTrace();
        }
    }
}
