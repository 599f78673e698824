/*
 * Guides the user through learning an infrared code, then saving it or attaching a matching
 * controller. A tap on button_ir asks the server to start learning and, on success, registers
 * IrDataReceiver for "UPD_IR_DATA" and AckReceiver for "Ack" local broadcasts. IrDataReceiver
 * stores the learned IRData and shows the final layout, whose buttons all read the first datum of
 * that shared field. Testing sends the code and waits up to seven seconds for an ack carrying its
 * bee id; saving and attaching call the server and close the activity on status 0.
 */
package it.evvaria.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.pojo_ir.IRData;
import it.evvaria.model.pojo_ir.PossibleController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Add_IR_Activity extends AppCompatActivity {

    /**
     * Waiting panel shown between the learn request and the arrival of the learned code; card_view
     * is the starting panel and finalLayout the result panel, and the click handlers switch among
     * these three.
     */
    View researchLayout;
    View finalLayout;
    ImageView loadingImage;
    Spinner controllerSpinner;
    /**
     * Spinner position of the chosen controller, used directly as an index into the first datum's
     * possible controllers because the spinner entries are built in that list's order; starts at
     * 0, the first entry.
     */
    int selectedIndex = 0;
    CommandSender irSender;
    CommandSender datumSender;
    IrDataReceiver irDataReceiver;
    IntentFilter dataFilter;
    IntentFilter ackFilter;
    AckReceiver ackReceiver;
    /**
     * Created lazily by getTimer and then reused, so the test button and AckReceiver start and
     * cancel the same instance.
     */
    CountDownTimer timer = null;
    /**
     * Set in onDestroy; loadIrData checks it so a late server answer neither touches the views nor
     * registers receivers on a destroyed activity.
     */
    boolean destroyed = false;
    /**
     * Learned code from the latest UPD_IR_DATA broadcast; null until the first one arrives, and
     * every final-layout button reads its first datum.
     */
    IRData irData;


    /**
     * Posts the controller-attachment payload built by the add-control button to the server off
     * the main thread, showing the loader meanwhile; an answer with status 0 finishes the
     * activity, any other status only hides the loader.
     */
    void sendCommand(final JSONObject payload) {

        new AsyncTask<Void, Void, Void>() {

            JSONObject result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.loader).setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient api = new ApiClient(Add_IR_Activity.this);
                try {
                    result = api.addRControllerToActuators(payload);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Cancelling from doInBackground makes AsyncTask call onCancelled instead of
                    // onPostExecute, so a failed request shows the connection-error snackbar and
                    // never reaches the code that reads result.
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                findViewById(R.id.loader).setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                findViewById(R.id.loader).setVisibility(View.GONE);


                try {
                    if (result.getInt("status") == 0) {
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }

    /**
     * Same flow as sendCommand but sends the named code to the value-saving endpoint; the payload
     * comes from showNameDialog with the "name" key already added.
     */
    void saveIrCode(final JSONObject payload) {

        new AsyncTask<Void, Void, Void>() {

            JSONObject result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                findViewById(R.id.loader).setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient api = new ApiClient(Add_IR_Activity.this);
                try {
                    result = api.addRCValueToActuators(payload);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                findViewById(R.id.loader).setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                findViewById(R.id.loader).setVisibility(View.GONE);


                try {
                    if (result.getInt("status") == 0) {
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }


    /**
     * Asks for a name for the learned code and adds it to the given payload under "name" before
     * handing it to saveIrCode; the payload object is changed in place.
     */
    void showNameDialog(final JSONObject payload) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Scegli un nome");


        final EditText name = new EditText(this);
        name.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
        builder.setView(name);

        // Add action buttons
        builder.setPositiveButton("Salva", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Replaced after show() so the dialog stays open while the name is empty
            }
        });
        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }});


        final AlertDialog dialog = builder.create();

        dialog.show();

        // The button exists only once show() has run, which is why this step follows it; this
        // listener skips the builder's automatic dismiss, so dismiss is called explicitly once the
        // name has been saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single space counts as a name here, since TextUtils.isEmpty only rejects a
                // null or zero-length string.
                if(!TextUtils.isEmpty(name.getText().toString())){
                    try {
                        payload.put("name", name.getText().toString());
                        saveIrCode(payload);
                        dialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }});
    }



    /**
     * Asks the server to start learning with the "filter" extra of the launching intent,
     * defaulting to -1 when absent. Only on status 0 does it show the waiting panel and register
     * both receivers, so code or ack broadcasts sent before a successful answer are not received.
     */
    void loadIrData() {

        new AsyncTask<Void, Void, Void>() {

            JSONObject result;

            @Override
            protected Void doInBackground(Void... voids) {
                ApiClient api = new ApiClient(Add_IR_Activity.this);
                try {
                    result = api.learnAtNextPage(getIntent().getIntExtra("filter", -1));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.connectionerror, Snackbar.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    if (result.getInt("status") == 0 && !destroyed) {

                        researchLayout.setVisibility(View.VISIBLE);
                        SpannableStringBuilder textToSet = new SpannableStringBuilder(getString(R.string.f_step1));
                        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
                        // Colors the first two characters of each step text red; setSpan throws if
                        // a string is shorter than two characters.
                        textToSet.setSpan(fcs, 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        SpannableStringBuilder textToSet2 = new SpannableStringBuilder(getString(R.string.f_step2));
                        textToSet2.setSpan(fcs, 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        ((TextView) researchLayout.findViewById(R.id.textView50)).setText(textToSet);
                        ((TextView) researchLayout.findViewById(R.id.textView53)).setText(textToSet2);
                        findViewById(R.id.card_view).setVisibility(View.GONE);
                        LocalBroadcastManager.getInstance(Add_IR_Activity.this).registerReceiver(irDataReceiver, dataFilter);
                        LocalBroadcastManager.getInstance(Add_IR_Activity.this).registerReceiver(ackReceiver, ackFilter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute();
    }


    /**
     * Builds the seven-second timeout once and returns the same object afterwards. onTick does
     * nothing, so only onFinish matters: if no matching ack cancels the timer within 7000 ms, it
     * hides the loader and shows a failure toast.
     */
    CountDownTimer getTimer() {
        if (timer == null) {
            timer = new CountDownTimer(7000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    findViewById(R.id.loader).setVisibility(View.GONE);
                    Toast.makeText(Add_IR_Activity.this, "Comando non inviato correttamente", Toast.LENGTH_LONG).show();
                }
            };
        }
        return timer;
    }

    /**
     * Wires views, receivers and filters and sets every button's handler; nothing reaches the
     * server until button_ir is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add__ir_);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        irSender = new CommandSender(this);
        irDataReceiver = new IrDataReceiver();
        datumSender = new CommandSender(this);


        finalLayout = findViewById(R.id.finalL);
        researchLayout = findViewById(R.id.research);
        loadingImage = (ImageView) researchLayout.findViewById(R.id.imageView);
        Glide.with(this)
                .load(R.raw.red)
                .into(loadingImage);


        controllerSpinner = (Spinner) finalLayout.findViewById(R.id.spinner6);

        // Starts on the card panel; loadIrData and reload hide it, and IrDataReceiver hides it
        // again when the code arrives.
        findViewById(R.id.card_view).setVisibility(View.VISIBLE);
        dataFilter = new IntentFilter("UPD_IR_DATA");
        ackFilter = new IntentFilter("Ack");
        ackReceiver = new AckReceiver();



        findViewById(R.id.button_ir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadIrData();
            }
        });

        // Save: copies bee id, code values, length and type from the first learned datum into a
        // payload, then asks for a name before saving. The code value list is wrapped in a
        // JSONArray so it is sent as a JSON array; irData must already have been set by
        // IrDataReceiver.
        findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() { // save
            @Override
            public void onClick(View v) {

                JSONObject payload = new JSONObject();

                try {
                    payload.put("bee_id", irData.getData().get(0).getBeeId());
                    payload.put("code_value", new JSONArray(irData.getData().get(0).getCodeValue()));
                    payload.put("code_len", irData.getData().get(0).getCodeLen());
                    payload.put("code_type", irData.getData().get(0).getCodeType());
                    showNameDialog(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Test: the timeout starts before sending so an ack can cancel it; AckReceiver hides the
        // loader when the ack's nonce equals this datum's bee id, otherwise onFinish does after 7
        // s.
        findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() { //test
            @Override
            public void onClick(View v) {
                getTimer().start();
                findViewById(R.id.loader).setVisibility(View.VISIBLE);
                datumSender.sendDatumCommand(irData.getData().get(0));
            }
        });

        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Opens the full controller view for the chosen controller. The id is cast to long because
        // Full_Controller_Activity reads it with getLongExtra, which finds only a long value; code
        // length, type and bee id go along so that screen can build datums of the same kind.
        findViewById(R.id.button71).setOnClickListener(new View.OnClickListener() { //exec
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Add_IR_Activity.this, Full_Controller_Activity.class);
                intent.putExtra("id", (long) irData.getData().get(0).getPossibleControllers().get(selectedIndex).getRcControllerId());
                intent.putExtra("code_len", irData.getData().get(0).getCodeLen());
                intent.putExtra("code_type", irData.getData().get(0).getCodeType());
                intent.putExtra("beeID", irData.getData().get(0).getBeeId());
                startActivity(intent);
            }
        });

        // Attach: sends the chosen controller's id with the learned code's length, type and bee id
        // to sendCommand.
        findViewById(R.id.button81).setOnClickListener(new View.OnClickListener() { //add control
            @Override
            public void onClick(View v) {

                JSONObject payload = new JSONObject();

                try {
                    payload.put("rc_controller_id", irData.getData().get(0).getPossibleControllers().get(selectedIndex).getRcControllerId());
                    payload.put("code_len", irData.getData().get(0).getCodeLen());
                    payload.put("code_type", irData.getData().get(0).getCodeType());
                    payload.put("bee_id", irData.getData().get(0).getBeeId());
                    sendCommand(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Returns to the waiting panel without a new server request; the receivers stay
        // registered, so the next UPD_IR_DATA broadcast replaces irData and shows the final panel
        // again.
        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                researchLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.card_view).setVisibility(View.GONE);
                finalLayout.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Each cleanup step has its own try so a failure in one does not skip the rest; the receivers
     * may never have been registered, since loadIrData registers them only after a successful
     * answer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        try {
            LocalBroadcastManager.getInstance(Add_IR_Activity.this).unregisterReceiver(irDataReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(Add_IR_Activity.this).unregisterReceiver(ackReceiver);
        } catch (Exception e) {}
        try {
            getTimer().cancel();
        } catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false even after finishing, so the event is not reported as consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    /**
     * Keeps the learned code from the "msg" extra, lists its possible controllers and switches to
     * the final layout. A later broadcast overwrites the previous code.
     */
    class IrDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            irData = (IRData) intent.getSerializableExtra("msg");
            List<String> names = new ArrayList<String>();
            // Spinner entries are brand and name joined by a space, in the same order as the
            // possible-controller list, e.g. brand "A" and name "TV1" give "A TV1"; selectedIndex
            // relies on this order.
            for (PossibleController controller : irData.getData().get(0).getPossibleControllers())
                names.add(controller.getBrand() + " " + controller.getRcControllerName());
            controllerSpinner.setAdapter(new ArrayAdapter<String>(Add_IR_Activity.this, android.R.layout.simple_spinner_item, names));

            researchLayout.setVisibility(View.GONE);
            findViewById(R.id.card_view).setVisibility(View.GONE);
            finalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the test's waiting state when an "Ack" broadcast's nonce equals the learned datum's
     * bee id: with bee id 42 a nonce of 42 hides the loader, shows the sent snackbar and cancels
     * the timeout, while any other nonce is ignored and the timer runs on. Acks arriving before
     * any code are ignored too.
     */
    class AckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (irData != null) {
                if (intent.getIntExtra("nonce", 0) == irData.getData().get(0).getBeeId()) {
                    findViewById(R.id.loader).setVisibility(View.GONE);
                    Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.command_send, Snackbar.LENGTH_LONG).show();
                    try {
                        getTimer().cancel();
                    } catch (Exception e) {}
                }
            }
        }
    }
}
