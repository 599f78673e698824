/*
 * Builds a watch screen with a one-row pager of three fragments and, through the Wearable message
 * API, sends path-only messages to every connected node. When it starts, it sends a start path to
 * the nodes; if no node answers, it shows a toast and closes. A local broadcast receiver shows a
 * fixed toast whenever the service broadcasts the toast action. When the activity is destroyed, it
 * unregisters that receiver and sends a stop path. The shared client is disconnected only after
 * that last send finishes.
 */
package it.evvaria.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import it.evvaria.api.ActuatorFragment;
import it.evvaria.api.CountFragment;
import it.evvaria.api.FlashFragment;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GridViewPager pager;
    /**
     * This one client is shared by onCreate, both message tasks and onDestroy. The stop task
     * disconnects it only after its sends have been awaited.
     */
    private GoogleApiClient apiClient;
    private ToastReceiver toastReceiver;
    private ActuatorFragment actuatorFragment;
    private FlashFragment flashFragment;

    private void setupPager() {
        pager = (GridViewPager) findViewById(R.id.pager);
        // The pager keeps up to two pages alive on each side of the current one. With three
        // columns, that keeps every page created whichever one is shown.
        pager.setOffscreenPageCount(2);
        DotsPageIndicator dotsPageIndicator = (DotsPageIndicator)findViewById(R.id.page_indicator);
        dotsPageIndicator.setDotSpacing(15);
        // Binding the indicator to the pager makes it draw one dot per column and follow page
        // changes.
        dotsPageIndicator.setPager(pager);

        actuatorFragment = new ActuatorFragment();

        flashFragment = new FlashFragment();
        CountFragment countFragment = new CountFragment();

        // The list order sets the column order: actuator at column 0, flash at 1 and count at 2.
        List<Fragment> fragmentList = new ArrayList<>();

        fragmentList.add(actuatorFragment);
        fragmentList.add(flashFragment);
        fragmentList.add(countFragment);

        FragmentListAdapter adapter = new FragmentListAdapter(getFragmentManager(), fragmentList);

        pager.setAdapter(adapter);
    }

    /**
     * The await call blocks, so this method must run off the main thread, as it does in
     * doInBackground.
     */
    private void sendMessage( final String nodeId, final String path ) {
        // The payload is empty, so the path alone carries the meaning. The result is awaited so the
        // send completes before the client can be disconnected.
        Wearable.MessageApi.sendMessage( apiClient, nodeId, path, new byte[0] ).await();
    }

    /**
     * The set drops any repeated node id. The result is empty when no node is connected, and
     * SendMessageTask treats that as a lost device.
     */
    private Collection<String> getConnectedNodeIds() {
        HashSet<String> collection = new HashSet<String>();
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
        for (Node node : nodes.getNodes()) {
            collection.add(node.getId());
        }
        return collection;
    }

    /**
     * The three connection callbacks do nothing, so the activity never reacts to connect, suspend
     * or failure events.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // This action must match the one Wear_Service broadcasts when it receives a token message.
        IntentFilter toastFilter = new IntentFilter("it.evvaria.send.wear.toast");
        toastReceiver = new ToastReceiver();
        // The receiver is registered with the local manager, so it only sees broadcasts from
        // inside this app. It is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, toastFilter);

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns at once; the message tasks only wait on their own awaited calls.
        apiClient.connect();

        setupPager();

        // The start path is announced to the nodes. If none is connected, the task's onPostExecute
        // closes this activity.
        new SendMessageTask().execute( "/wear-app-rec" );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered first, so toast broadcasts stop reaching the activity while
        // it is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);

        // Runs in the background after teardown. The task still holds a reference to this
        // activity until it disconnects the client once the stop message is sent.
        new SendMessageTask() {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // doInBackground has already awaited each send, so disconnecting here cannot cut
                // off the stop message.
                apiClient.disconnect();
            }
        }.execute( "/wear-app-stop-service" );
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The intent's contents are ignored, so every matching broadcast shows the same fixed message.
     */
    public class ToastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Toast.makeText(MainActivity.this, R.string.token_not_found,
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Sends the given path to every connected node; closes the activity when none is connected
    private class SendMessageTask extends AsyncTask<String, Void, Void> {

        /**
         * This is written in doInBackground and read in onPostExecute. AsyncTask runs these in
         * that order, so the count is set before it is checked.
         */
        int nodeCount = 0;

        @Override
        protected Void doInBackground(String... params) {
            Collection<String> nodes = getConnectedNodeIds();
            nodeCount = nodes.size();
            for (String node : nodes) {
                // Only the first parameter is used as the message path; any others are ignored.
                sendMessage(node, params[0]);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A count of zero means no node received the message. For example, with no phone
            // paired the user sees the disconnect toast and the activity finishes.
            if( nodeCount == 0 ) {
                Toast.makeText(MainActivity.this, R.string.device_disconnect,
                        Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
            }
        }
    }

    /**
     * The adapter shows a single row, and the column index picks the fragment from the list.
     */
    private class FragmentListAdapter extends FragmentGridPagerAdapter {
        private List<Fragment> fragments;

        public FragmentListAdapter(FragmentManager fragmentManager,
                                   List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }


        @Override
        public Fragment getFragment(int row, int column) {
            // The row is ignored because getRowCount always returns 1.
            return fragments.get(column);
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount(int row) {
            // A null list gives zero columns rather than throwing.
            return fragments == null ? 0 : fragments.size();
        }
    }
}
