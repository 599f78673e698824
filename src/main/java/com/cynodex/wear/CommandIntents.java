/*
 * Builds a broadcast PendingIntent that, when fired, hands a command id to
 * NotificationIntentReceiver under the send-command action.
 */
package com.cynodex.wear;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the pending intent that sends a command through NotificationIntentReceiver.
 */
public class CommandIntents {
    public static PendingIntent getCommandPendingIntent(Context context,
                                                          String command_id) {
        Intent commandIntent
                = new Intent("com.evvaria.android.support.wearable.notifications.ACTION_SEND_COMMAND")
                .setClass(context, NotificationIntentReceiver.class);
        commandIntent.putExtra("command_id", command_id);

        // The command id, parsed as an int, is the request code, so each id gets its own
        // PendingIntent. A repeat call with the same id reuses that PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras. A non-numeric id throws NumberFormatException.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                Integer.parseInt(command_id),
                commandIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);



        return pi;
    }
}
