/*
 * Listens for Wearable data and message events and turns some of them into local broadcasts for
 * the app's own components. A changed data item at the count path becomes a broadcast carrying the
 * actuators string and the flash flag. A token message becomes the toast broadcast that
 * MainActivity's receiver shows. The service keeps its own client, connected when it is created
 * and disconnected when it is destroyed.
 */
package it.evvaria.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class Wear_Service extends WearableListenerService {

    GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // This client is built without connection callbacks, so connection results are not
        // observed.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate never assigned the client.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // The path must match exactly. For example, "/count/1" gives a non-zero compareTo
                // result and is skipped.
                if( item.getUri().getPath().compareTo( "/count" ) == 0 ) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataMapItem.getDataMap();
                    Intent i = new Intent();
                    i.setAction("it.evvaria.send.wear");
                    // If the keys are absent from the DataMap, the actuators extra is null and the
                    // flash extra is false.
                    i.putExtra("data_act", dataMap.getString("actuators"));
                    i.putExtra("flash", dataMap.getBoolean("flash"));
                    // The broadcast stays inside this app and reaches only receivers registered
                    // for the "it.evvaria.send.wear" action.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // The path is matched exactly, and any other path is ignored.
        if (messageEvent.getPath().equals("/wear-app-token")) {
            try {
                String message = new String(messageEvent.getData());
                Intent i = new Intent();
                i.setAction("it.evvaria.send.wear.toast");
                // The intent has no extras; the receiver shows a fixed string resource.
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } catch (Exception e){
            }
        }
    }
}
