/*
 * Supplies the broker host chosen by a stored preference and the device's Android ID.
 */
package it.evvaria.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class RabbitConfig {
    public static String productionHost="amqp.production.example";
    public static String sandboxHost="amqp.sandbox.example";
    public static String gateExchange = "gate_exchange";

    //the "amb" preference selects the production host
    public static String getHost(Context ctx)
    {
        // A missing 'amb' preference counts as false, so the sandbox host is used until it is
        // stored as true.
        SharedPreferences preferences = ctx.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        boolean amb =preferences.getBoolean("amb",false);
        if (amb)
            return productionHost;
        else
            return sandboxHost;

    }

    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
