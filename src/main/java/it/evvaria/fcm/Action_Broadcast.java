/*
 * Handles the two buttons of a frozen-command notification: the action "Avvia" asks the server to
 * unfreeze a command and "Dismiss" asks it to dismiss one. onReceive stores the context, finds the
 * account from the "user_email" extra, fetches a "bearer" token and starts the matching background
 * task with the command id and the token, or null. Each task makes its API call off the main
 * thread and reports the outcome in a toast. The notification whose id is the parsed command id is
 * removed at once, without waiting for the task.
 */
package it.evvaria.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynodex.auth.AccountHelper;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

//action broadcast
public class Action_Broadcast  extends BroadcastReceiver {
    /**
     * Set at the start of onReceive, before any task starts; the inner tasks read it to build
     * their ApiClient and to show toasts.
     */
    Context context;

    /**
     * Runs the dismiss request; params[0] is the frozen command id and params[1] is the bearer
     * token, which may be null.
     */
    public class DismissCommandTask extends AsyncTask<String, Void, Void> {
        JSONObject result;

        protected Void doInBackground(String... params) {
            try {
                //request
                ApiClient apiClient;
                // A non-null token builds a client that carries that token; null falls back to the
                // client built from the context alone.
                if (params[1] != null)
                    apiClient = new ApiClient(context,params[1]);
                else
                    apiClient = new ApiClient(context);
                result = apiClient.dismissFrozenCommand(params[0]);



            } catch (NullPointerException | TimeoutException | JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                // failed request shows the connection error and result is never read.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            try {
                // A status of -5 shows the server's "error" text and any other status shows its
                // "data" text. A missing key throws JSONException, which is only logged, so no
                // toast appears.
                if (result.getInt("status") == -5) {
                    Toast.makeText(context, result.getString("error"), Toast.LENGTH_LONG).show();

                }else{
                    Toast.makeText(context, result.getString("data"), Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Void voids) {
            super.onCancelled(voids);
            Toast.makeText(context,R.string.connectionerror, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same flow as DismissCommandTask, but it calls unfreezeCommand and on success shows the fixed
     * operriuscita string instead of server data.
     */
    public class AcceptCommandTask extends AsyncTask<String, Void, Void> {
        JSONObject result;

        protected Void doInBackground(String... params) {
            try {
                //request
                ApiClient apiClient;
                if (params[1] != null)
                    apiClient = new ApiClient(context,params[1]);
                else
                    apiClient = new ApiClient(context);
                result = apiClient.unfreezeCommand(params[0]);



            } catch (NullPointerException | TimeoutException | JSONException | IOException | ClassCastException e) {
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);

            try {
                if (result.getInt("status") == -5) {
                    Toast.makeText(context, result.getString("error"), Toast.LENGTH_LONG).show();

                }else{
                    Toast.makeText(context, R.string.operriuscita, Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(Void voids) {
            super.onCancelled(voids);
            Toast.makeText(context,R.string.connectionerror, Toast.LENGTH_LONG).show();

        }


    }
    @Override
    public void onReceive(final Context final_context, final Intent intent) {
        context = final_context;
        String action = intent.getAction();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only "Avvia" and "Dismiss" are handled, and any other action does nothing. Without a
        // "user_email" extra no account can be looked up, so the broadcast is dropped and the
        // notification stays.
        if("Avvia".equals(action)) {
            if (intent.getStringExtra("user_email") == null)
                return;

            Account account = AccountHelper.findAccountByEmail(AccountManager.get(final_context),intent.getStringExtra("user_email"));
            AccountHelper.getAuthToken(AccountManager.get(final_context), account, "bearer", new AccountHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    //get the token
                    if (token != null){
                        AcceptCommandTask acommand_task = new AcceptCommandTask();
                        acommand_task.execute(intent.getStringExtra("id_frozen_command"),token);
                        // The command id parsed as an int is the id FireBaseMessagingService posts
                        // type 0 notifications under. A non-numeric id throws
                        // NumberFormatException here, after the task has already been started.
                        notificationManager.cancel( Integer.parseInt(intent.getStringExtra("id_frozen_command")) );
                    } else {
                        // With no token the command is sent through a client built from the
                        // context alone, and the task reports the outcome.
                        AcceptCommandTask acommand_task = new AcceptCommandTask();
                        acommand_task.execute(intent.getStringExtra("id_frozen_command"),null);
                        notificationManager.cancel( Integer.parseInt(intent.getStringExtra("id_frozen_command")) );
                    }
                }
            });
        }else if("Dismiss".equals(action)){
            if (intent.getStringExtra("user_email") == null)
                return;

            Account account = AccountHelper.findAccountByEmail(AccountManager.get(final_context),intent.getStringExtra("user_email"));

            // Same token handling as the Avvia branch, but it starts DismissCommandTask.
            AccountHelper.getAuthToken(AccountManager.get(final_context), account, "bearer", new AccountHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    //get the token
                    if (token != null){
                        DismissCommandTask acommand_task = new DismissCommandTask();
                        acommand_task.execute(intent.getStringExtra("id_frozen_command"),token);
                        notificationManager.cancel( Integer.parseInt(intent.getStringExtra("id_frozen_command")) );
                    } else {
                        DismissCommandTask acommand_task = new DismissCommandTask();
                        acommand_task.execute(intent.getStringExtra("id_frozen_command"),null);
                        notificationManager.cancel( Integer.parseInt(intent.getStringExtra("id_frozen_command")) );
                    }
                }
            });
        }
    }
}
