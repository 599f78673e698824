/*
 * Receives an NDEF intent, vibrates for half a second, and forwards the payload of the first
 * record of the first message to Service_NFC under the nfcdata extra before closing. onNewIntent
 * stores each new intent so onResume handles the latest one. The push callback registered in
 * onCreate returns null, so no message is offered to other devices.
 */
package it.evvaria.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.widget.Toast;

import it.evvaria.utils.Service_NFC;

/**
 * Receives NDEF messages and hands the payload of the first record to Service_NFC.
 */
public class Nfc_Activity extends Activity implements NfcAdapter.CreateNdefMessageCallback{
    NfcAdapter nfcAdapter;
    private NdefMessage ndefMessage;

    @SuppressWarnings("deprecation")
    void handleNdefIntent(Intent intent) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long dur = 500;
        //Vibra per 500 millisecondi
            v.vibrate(dur);
        Parcelable[] messages =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first message is read, and within it only the first record.
        ndefMessage = (NdefMessage) messages[0];

        Context ctx = getApplicationContext();
        Intent intent_nfc = new Intent(ctx,Service_NFC.class);

        // The payload bytes are turned into text with the platform's default charset.
        intent_nfc.putExtra("nfcdata",new String(ndefMessage.getRecords()[0].getPayload()));
        ctx.startService(intent_nfc);
        finish();
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        // Returning null means nothing is pushed to a peer device.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        nfcAdapter.setNdefPushMessageCallback(this, this);
    }
    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so onResume sees the tag that was just delivered.
        setIntent(intent);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Other actions are ignored and the screen stays open.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            handleNdefIntent(getIntent());
        }
    }



}
