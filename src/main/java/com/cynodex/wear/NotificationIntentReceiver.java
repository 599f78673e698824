/*
 * Handles the send-command broadcast built by CommandIntents: it passes the carried command id to
 * the server's unfreeze call off the main thread, then clears the app's notifications and shows a
 * toast.
 */
package com.cynodex.wear;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the command carried by the broadcast and reports the outcome in a toast
 */
public class NotificationIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arg0, Intent intent) {
        final Context context = arg0;
        final String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals("com.evvaria.android.support.wearable.notifications.ACTION_SEND_COMMAND")) {

            new AsyncTask<Void, Void, Void>() {

                JSONObject response;

                // Only a successful call returns before the final cancel(true). A TimeoutException
                // cancels and returns early, and every other caught failure falls through to that
                // cancel, so all failures end in onCancelled rather than onPostExecute.
                @Override
                protected Void doInBackground(Void... params) {

                    ApiClient client = new ApiClient(context);
                    try {
                        response = client.unfreezeCommand(intent.getStringExtra("command_id"));
                        return null;
                    } catch (TimeoutException e) {
                        cancel(true);
                        e.printStackTrace();
                        return null;
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cancel(true);
                    return null;
                }


                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    Toast toast;
                    try {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears every notification this app has shown before the result toast
                        // appears.
                        nm.cancelAll();

                        // Status -5 shows the server's "error" text, and any other status counts
                        // as success; a reply without "status" throws JSONException, which is
                        // logged and shows no toast.
                        if (response.getInt("status") == -5)
                            toast = Toast.makeText(context, response.getString("error"), Toast.LENGTH_LONG);
                        else
                            toast = Toast.makeText(context, R.string.operriuscita, Toast.LENGTH_LONG);

                        toast.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                    Toast toast = Toast.makeText(context, R.string.connectionerror, Toast.LENGTH_LONG);
                    toast.show();
                }
            }.execute();
        }

    }
}
