/*
 * Runs one speech-recognition round trip for the voice widget. onCreate starts the system
 * recognizer and asks for a single web-search-style result. onActivityResult then hands the
 * recognized text to Service_Widget under the "voice" extra, or toasts why recognition failed. The
 * activity sets no layout and finishes after any result, so it is only alive while the recognizer
 * is on screen.
 */
package it.evvaria.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.ArrayList;

public class Activity_widget extends Activity {
    void showMessage(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;

        // 1001 must match the request code passed to startActivityForResult in onCreate; a result
        // for any other code goes straight to finish.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                intent = new Intent(this, Service_Widget.class);
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // EXTRA_MAX_RESULTS is set to 1 in onCreate, so only the first entry is read and
                // forwarded.
                intent.putExtra("voice", result.get(0));
                startService(intent);
            } else {
                String error = "";
                // Codes not listed here, such as a plain cancel, produce no toast, but the
                // activity still finishes below.
                if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    error = "Audio Error";
                    showMessage(error);
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    error = "Client Error";
                    showMessage(error);
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    error = "Network Error";
                    showMessage(error);
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    error = "No Match";
                    showMessage(error);
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    error = "Server Error";
                    showMessage(error);
                }
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
