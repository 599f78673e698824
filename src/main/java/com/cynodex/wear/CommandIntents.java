package com.cynodex.wear;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the pending intent that sends a command through NotificationIntentReceiver.
 */
public class CommandIntents {
    /**
     * Every command intent shares this request code. With FLAG_UPDATE_CURRENT each call replaces
     * the extras of the one pending intent, so earlier notifications deliver the latest
     * command_id.
     */
    static int notificationRequestCode = 1080;

    public static PendingIntent getCommandPendingIntent(Context context,
                                                          String command_id) {
        Intent commandIntent
                = new Intent("com.evvaria.android.support.wearable.notifications.ACTION_SEND_COMMAND")
                .setClass(context, NotificationIntentReceiver.class);
        commandIntent.putExtra("command_id", command_id);

        PendingIntent pi = PendingIntent.getBroadcast(context,
                notificationRequestCode,
                commandIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);



        return pi;
    }
}
