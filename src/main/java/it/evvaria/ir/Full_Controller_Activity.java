/*
 * Shows the stored values of one infrared controller as a two-column grid and sends the chosen
 * value as a code. onCreate sends the "id" extra to the server through loadValues; on status 0 it
 * registers AckReceiver for "Ack" broadcasts and fills the grid. A tap builds a datum from the
 * intent's bee id, code length and type plus the value's bytes, starts a seven-second timeout and
 * sends it; an ack whose nonce equals the bee id cancels the timeout, hides the loader and
 * confirms.
 */
package it.evvaria.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.pojo_ir.Datum;
import it.evvaria.model.pojo_ir.Values;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Full_Controller_Activity extends AppCompatActivity {

    RecyclerView gridView;
    Values values;
    CommandSender controlSender;
    AckReceiver ackReceiver;
    IntentFilter ackFilter;
    CountDownTimer timer = null;
    boolean destroyed = false;

    /**
     * Runs the request off the main thread; a failure cancels the task, so onCancelled only hides
     * the loader with no error message, and a null result or non-zero status leaves the grid
     * empty.
     */
    void loadValues(final JSONObject payload) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.loader).setVisibility(View.VISIBLE);

            }

            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient api = new ApiClient(Full_Controller_Activity.this);
                try {
                    values = api.getValuesByController(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                findViewById(R.id.loader).setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                findViewById(R.id.loader).setVisibility(View.GONE);
                // The destroyed check stops a late answer from registering the receiver or setting
                // an adapter after onDestroy.
                if (values != null && !destroyed) {
                    if (values.getStatus() == 0) {

                        LocalBroadcastManager.getInstance(Full_Controller_Activity.this).registerReceiver(ackReceiver, ackFilter);
                        ValuesAdapter adapter = new ValuesAdapter(values.getData(), new ValuesAdapter.ItemClickListener() {
                            @Override
                            public void onSelect(Values.DataS item) {
                                // The timer starts before sending so an ack that arrives quickly
                                // can still cancel it.
                                getTimer().start();
                                findViewById(R.id.loader).setVisibility(View.VISIBLE);
                                Datum datum = new Datum();
                                datum.setBeeId(getIntent().getIntExtra("beeID", -1));
                                datum.setCodeLen(getIntent().getIntExtra("code_len", -1));
                                datum.setCodeType(getIntent().getIntExtra("code_type", -1));

                                // Hex string to byte values, two digits at a time
                                item.setValue(item.getValue().replace("0x", ""));
                                // Example: "0x1A2B" becomes "1A2B" and yields 26 and 43; an odd
                                // length such as "ABC" gives 171 and then 12 from the lone last
                                // digit. The stripped string is written back into the item, so a
                                // later tap parses it the same way.
                                for (int i = 0; i < item.getValue().toCharArray().length; i += 2) {
                                    StringBuilder split = new StringBuilder();
                                    split.append(item.getValue().toCharArray()[i]);
                                    if (i + 1 < item.getValue().toCharArray().length) {
                                        split.append(item.getValue().toCharArray()[i + 1]);
                                    }
                                    datum.getCodeValue().add(Integer.parseInt(split.toString(), 16));
                                }

                                controlSender.sendDatumCommand(datum);

                            }
                        });
                        gridView.setAdapter(adapter);

                    }
                }
            }

        }.execute();
    }

    /**
     * Same lazily built seven-second timeout as in Add_IR_Activity; the tap handler and
     * AckReceiver share this one instance.
     */
    CountDownTimer getTimer() {
        if (timer == null) {
            timer = new CountDownTimer(7000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    findViewById(R.id.loader).setVisibility(View.GONE);
                    Toast.makeText(Full_Controller_Activity.this, "Comando non inviato correttamente", Toast.LENGTH_LONG).show();
                }
            };
        }
        return timer;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full__controller_);

        ackReceiver = new AckReceiver();

        gridView = (RecyclerView) findViewById(R.id.grid);
        controlSender = new CommandSender(this);


        gridView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        gridView.setLayoutManager(layoutManager);
        JSONObject payload = new JSONObject();
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle("Test");
        try {
            // Add_IR_Activity puts the id as a long, so it is read with getLongExtra; -1 is sent
            // if it is missing.
            payload.put("id", getIntent().getLongExtra("id", -1));
            loadValues(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Assigned after loadValues starts, yet in time: the filter is used only in onPostExecute,
        // which runs on the main thread after onCreate has returned.
        ackFilter = new IntentFilter("Ack");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        LocalBroadcastManager.getInstance(Full_Controller_Activity.this).unregisterReceiver(ackReceiver);
        try {
            getTimer().cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Reacts only once values have loaded; compares the ack's nonce (0 if absent) with the beeID
     * extra (-1 if absent), so an ack and intent lacking both never match.
     */
    class AckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (values != null) {
                if (intent.getIntExtra("nonce", 0) == getIntent().getIntExtra("beeID", -1)) {
                    try {
                        getTimer().cancel();
                    } catch (Exception e) {
                    }
                    findViewById(R.id.loader).setVisibility(View.GONE);
                    Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.command_send, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }
}
