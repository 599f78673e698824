/*
 * Turns Firebase data messages into notifications and registers the device's push token with the
 * server. onMessageReceived finds the account named by "user_email", asks for a "bearer" token
 * and, only if one arrives, passes the message fields to showNotification. showNotification picks
 * the notification's target by type: type 0 on Jelly Bean and later gets run and dismiss buttons
 * that broadcast to Action_Broadcast, and type 1 is an info message grouped under a summary built
 * by addGroupSummary. Other types, and type 0 on older versions, open Confirm_Push. onNewToken
 * clears the "pushtoken" flag so that registerPushToken sends the new token.
 */
package it.evvaria.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cynodex.auth.AccountHelper;
import com.cynodex.wear.CommandIntents;

import it.evvaria.activity.Confirm_Push;
import it.evvaria.activity.Notify_Activity;
import it.evvaria.activity.R;
import it.evvaria.activity.frozen.Frozen_Activity;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class FireBaseMessagingService  extends FirebaseMessagingService {

    /**
     * Only on Android M and later, where active notifications can be read. It collects posted
     * notifications of group "info_notify_mybees" that carry big text and, when there are at least
     * two, turns the given builder into an inbox summary with one line per body. For example,
     * three such notifications give the title "3 " followed by the message string. The summary
     * always uses tag "info_notify_mybees" and id 1, so each call replaces the previous summary.
     */
    private void addGroupSummary(NotificationCompat.Builder mBuilder,NotificationManager notificationManager){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<StatusBarNotification> notifications = new ArrayList<StatusBarNotification>();
            for (StatusBarNotification sbnoti : notificationManager.getActiveNotifications()) {
                if ("info_notify_mybees".equals(sbnoti.getNotification().getGroup()) && sbnoti.getNotification().extras.get("android.bigText")  != null )
                    notifications.add(sbnoti);
            }
            if (notifications.size() > 1) {

                mBuilder.setContentTitle("mybees");

                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                for (StatusBarNotification notiBar : notifications) {
                    String body = (String) notiBar.getNotification().extras.get("android.bigText");
                    if (body != null)
                      inbox.addLine(body);
                }

                inbox.setBigContentTitle(String.format("%d %s", notifications.size(), ""+this.getResources().getString(R.string.message)));

                // Marking this as the group summary lets the system bundle the group's
                // notifications under it.
                mBuilder.setStyle(inbox);
                mBuilder.setGroup("info_notify_mybees")
                    .setGroupSummary(true);
                mBuilder.setAutoCancel(true);
                notificationManager.notify("info_notify_mybees",1, mBuilder.build());
            }
        }
    }
    /**
     * Builds and posts one notification. For type 0, idNotify must parse as an int, because it
     * becomes the notification id and the request code of its intents.
     */
    private void showNotification(String message,int type, String idNotify, String url,String method,String dati,String inputName,String pinPath, String badge,String userEmail) {
        int notification_id = 0;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // confirmIntent is used only for types other than 0 and 1, and for type 0 below Jelly Bean.
        Intent confirmIntent = new Intent(this,Confirm_Push.class);
        // The "" + message form stores the text "null" when message is null; the optional extras
        // below are added only when present.
        confirmIntent.putExtra("message","" + message);
        confirmIntent.putExtra("title","myBees");
        if (pinPath != null)
            confirmIntent.putExtra("pin_settings","" +pinPath);
        if (url != null)
            confirmIntent.putExtra("url",url);

        confirmIntent.putExtra("type",type);
        confirmIntent.putExtra("command_id", idNotify);
        if (method != null)
            confirmIntent.putExtra("method",method);
        if (dati != null)
            confirmIntent.putExtra("dati",dati);
        if (inputName != null)
            confirmIntent.putExtra("inputName",inputName);
        PendingIntent pendingIntent = null;

        //notification channel for oreo

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "mybees_Service";
            CharSequence name = "mybees Service";// The user-visible name of the channel.

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = null;
            // The channel is created on every call. Creating a channel that already exists does
            // not change its importance, so it keeps its first settings.
            mChannel = new NotificationChannel(id, name, importance);

            notificationManager.createNotificationChannel(mChannel);

        }
        // The channel id is passed on every version and is ignored below O.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "mybees_Service")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle("myBees")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(userEmail))
                    .setContentText(message );
        mBuilder.setVibrate(new long[]{200, 200, 200, 300});
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        mBuilder.setLights(ContextCompat.getColor(this, R.color.bludone_alfa), 300, 100);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // This group is replaced later: by "action_notify" for type 0 on Jelly Bean and later, and
        // by "info_notify_mybees" for type 1.
        mBuilder.setGroup("myBees")
                .setGroupSummary(false)
                .setShowWhen(true);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            mBuilder.setColor(ContextCompat.getColor(this, R.color.bludone));
        }
        if (type == 0){
            //send badge
            if (badge != null){
                // The badge is sent only inside this app, as the "frozen_badge" count. A
                // non-numeric badge throws NumberFormatException, which onMessageReceived catches,
                // so no notification is posted.
                Intent intentSendCC = new Intent("UPD_Notification_Counter_Bees");
                intentSendCC.putExtra("frozen_badge", Integer.parseInt(badge) );
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentSendCC);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent_notify_action_run = new Intent(this, Frozen_Activity.class);
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idNotify), intent_notify_action_run, PendingIntent.FLAG_UPDATE_CURRENT);

                // These intents name Action_Broadcast, which tells them apart by the action
                // "Avvia" or "Dismiss".
                Intent actionIntent_run = new Intent(this, Action_Broadcast.class);
                actionIntent_run.setAction("Avvia");

                Intent actionIntent_dismiss = new Intent(this, Action_Broadcast.class);
                actionIntent_dismiss.setAction("Dismiss");

                actionIntent_run.putExtra("id_frozen_command", idNotify);
                actionIntent_dismiss.putExtra("id_frozen_command", idNotify);
                if (userEmail != null){
                    actionIntent_run.putExtra("user_email", userEmail);
                    actionIntent_dismiss.putExtra("user_email", userEmail);
                }
                // Run and dismiss share a request code but differ in action, so they are two
                // distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras when the
                // same command is notified again.
                PendingIntent run_pendingActionIntent = PendingIntent.getBroadcast(this, Integer.parseInt(idNotify), actionIntent_run, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent dim_pendingActionIntent = PendingIntent.getBroadcast(this, Integer.parseInt(idNotify), actionIntent_dismiss, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                mBuilder.addAction(R.drawable.ic_close_white_24dp, this.getResources().getString(R.string.not_run), dim_pendingActionIntent);
                mBuilder.addAction(R.drawable.ic_notifications_white_24dp, this.getResources().getString(R.string.run), run_pendingActionIntent);
                mBuilder.setGroup("action_notify");
            }else
                pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idNotify), confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Adds a run action shown only on a wearable, whose intent comes from CommandIntents
            // for this command id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Create the action
                NotificationCompat.Action setcommand_action =
                        new NotificationCompat.Action.Builder(R.drawable.ic_done_green_48dp,
                                this.getResources().getString(R.string.run),
                                CommandIntents.getCommandPendingIntent(this, idNotify)).build();

                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                wearableExtender.addAction(setcommand_action);

                mBuilder.extend(wearableExtender);

            }
            // Using the command id as the notification id lets Action_Broadcast cancel this exact
            // notification, and a repeated command replaces its own notification.
            notification_id = Integer.parseInt(idNotify);

        }
        else if (type == 1){

            Intent intent_info = new Intent(this, Notify_Activity.class);
            intent_info.putExtra("type_notify",type);


            // Every info notification uses request code 1, so with FLAG_UPDATE_CURRENT they all
            // share one PendingIntent to Notify_Activity.
            pendingIntent = PendingIntent.getActivity(this, type, intent_info, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setGroup("info_notify_mybees");

            Notification mNotification = mBuilder.build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Each info notification takes the current epoch second as its id, so messages in
                // different seconds stack while two in the same second replace each other. The
                // summary comes after this notify because addGroupSummary rewrites mBuilder in
                // place.
                notificationManager.notify("info_notify_mybees", (int) (System.currentTimeMillis() / 1000), mNotification);
                addGroupSummary(mBuilder, notificationManager);
            }else
                notificationManager.notify(type , mNotification);

        }else {
            // Other types use the type number as both notification id and request code, so a new
            // message of the same type replaces the previous one along with its Confirm_Push
            // extras.
            notification_id = type;
            pendingIntent = PendingIntent.getActivity(this, type, confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Type 1 was already posted above, so only the other types are posted here.
        if (type != 1 ) {
            mBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(notification_id, mBuilder.build());
        }


    }
    private void registerPushToken(String my_token) {
        //register push token
        //send back token
        ApiClient client = new ApiClient(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "pushtoken" flag records that the current token has been linked; while it is true
        // nothing is sent.
        boolean alreadySaved = preferences.getBoolean("pushtoken", false);

        if (!alreadySaved) {

            //request
            try {
                SharedPreferences share = getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
                // The second argument is true when "isAuthorized" is false or missing in the
                // EVVARIA preferences.
                client.linkDevice(my_token, !share.getBoolean("isAuthorized", false) );
                // The flag is set only after linkDevice returns without an exception, so a failed
                // call leaves it false and the next registerPushToken tries again.
                preferences.edit().putBoolean("pushtoken", true).apply();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Handle FCM messages here.
        final Map<String, String> data = remoteMessage.getData();


        // A message with an empty data map is ignored.
        if (!data.isEmpty()) {
            Account account = AccountHelper.findAccountByEmail(AccountManager.get(this),data.get("user_email"));
            AccountHelper.getAuthToken(AccountManager.get(this), account, "bearer", new AccountHelper.TokenCallback() {
                @Override
                public void onToken(String token) {
                    //get the token
                    if (token != null){

                        // The token only gates the notification and is not passed on; with no
                        // token nothing is shown. Any exception, for example from a missing or
                        // non-numeric "type", is logged and the message is dropped.
                        try {
                            showNotification(data.get("message"), Integer.parseInt(data.get("type")), data.get("command_id"),
                                    data.get("url"),data.get("method"),data.get("dati"),data.get("inputName"),data.get("pin_settings"),data.get("badge"),data.get("user_email"));
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            });

        }
    }
    @Override
    public void onNewToken(String my_token) {
        // Clearing the flag first makes registerPushToken send the new token even when an older
        // one was already linked.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pushtoken", false).apply();
        registerPushToken(my_token);
    }


}
