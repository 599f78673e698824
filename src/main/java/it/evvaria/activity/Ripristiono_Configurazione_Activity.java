/*
 * Sends a command to the device named by the "serial" intent extra and follows it through two
 * local broadcasts. A button click sends a target command tagged with a random nonce and starts an
 * 8-second timeout that puts the button and progress view back to idle. An "Ack" broadcast
 * carrying the same nonce updates the status text, runs SendCommandTask with true and, 8 seconds
 * later, registers the "Upd_Programming" receiver. When that broadcast lists an entry for the
 * serial, the timeout is cancelled, SendCommandTask runs with false and the screen shows
 * completion. The ack receiver is registered in onCreate; the update receiver is registered only
 * after a matching ack.
 */
package it.evvaria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Msg_type_Upd_Programming;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class  Ripristiono_Configurazione_Activity extends AppCompatActivity{
    private int nonce;
    private RelativeLayout progress;
    private NonceAckReceiver ackReceiver = null;
    private UpdateProgrammingReceiver updateReceiver =null;
    private CommandSender commandSender=null;
    private CountDownTimer ackTimeout;
    private CountDownTimer registerDelay;
    private Button bt;
    private IntentFilter ackFilter,updateFilter;
    private TextView tv;
    private ProgressBar pb;
    /**
     * Returns a value from 1 to 10000: nextInt(10000) gives 0 to 9999, and one is added. Because
     * it is never below 1, the -1 default in NonceAckReceiver can never match it.
     */
    public static int generateNonce() {
        Random random = new Random();
        return random.nextInt(10000) + 1;
    }
     public void startTimeout()
     {
         // Eight seconds with no matching ack re-enables the button and hides the progress
         // overlay. NonceAckReceiver and UpdateProgrammingReceiver cancel this field, so they rely
         // on this method having already run.
         ackTimeout =new CountDownTimer(8000, 1000) {

             public void onTick(long millisUntilFinished) {}

             public void onFinish() {

                 bt.setEnabled(true);
                 bt.setSelected(false);
                 progress.setVisibility(View.GONE);
             }
         };
         ackTimeout.start();
     }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ripristiono_configurazione);
        // The nonce is picked once per activity instance, so every click sends the same value and
        // any later matching ack is accepted.
        nonce=generateNonce();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bt=(Button) findViewById(R.id.textView4);
        progress=(RelativeLayout) findViewById(R.id.relativeLayout1);
        tv=(TextView) findViewById(R.id.textView5);
       getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commandSender is only created in onResume, so until then a click shows the
                // network error toast instead.
                if(commandSender!=null)
                    {


                        // pb is first looked up here, and UpdateProgrammingReceiver later hides
                        // it, so that receiver needs at least one click to have happened first.
                        pb = (ProgressBar) findViewById(R.id.progressBar2);
                        progress.setVisibility(View.VISIBLE);
                        commandSender.sendTargetCommand(getIntent().getStringExtra("serial"), nonce);
                        bt.setSelected(true);
                        bt.setEnabled(false);

                        tv.setText(getResources().getString(R.string.starting));
                        pb.setVisibility(View.VISIBLE);
                        startTimeout();
                    }
                else
                     Toast.makeText(Ripristiono_Configurazione_Activity.this,R.string.neterror,Toast.LENGTH_LONG).show();

            }
        });

        ackFilter = new IntentFilter("Ack");
        ackReceiver = new NonceAckReceiver();
        // The update receiver is built here but is not registered yet; registerDelay registers it
        // after an acknowledged nonce.
        LocalBroadcastManager.getInstance(this).registerReceiver(ackReceiver, ackFilter);
        updateFilter = new IntentFilter("Upd_Programming");
        updateReceiver= new UpdateProgrammingReceiver();


    }
    public class SendCommandTask extends AsyncTask<Boolean, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Calls updateSmartGateLabel with the title extra, the flag and the serial extra. A
         * missing extra makes toString throw NullPointerException. Any exception is printed and
         * the task cancels itself, so onCancelled runs instead of onPostExecute.
         */
        protected Void send(Boolean... sendUpdate)
        {

            try {
                ApiClient api = new ApiClient(Ripristiono_Configurazione_Activity.this);
                api.updateSmartGateLabel(getIntent().getStringExtra("title").toString(),sendUpdate[0],getIntent().getStringExtra("serial").toString());
                return null;

            } catch (TimeoutException e) {
                e.printStackTrace();

            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }
            cancel(true);
            return null;
        }

        /**
         * Only forwards to the base onPostExecute; onPostExecute below routes through here.
         */
        protected void onResult(Void result)

        {


            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            return send(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(Void result) {
            onResult(result);
        }

    }
    @Override
    public void onDestroy()
    {   super.onDestroy();
        // Stops a pending re-registration so it cannot register updateReceiver after the activity
        // is gone.
        if(registerDelay!=null)
            registerDelay.cancel();
        // The empty catch keeps a failure from unregistering either receiver from escaping
        // onDestroy.
        try{

            LocalBroadcastManager.getInstance(this).unregisterReceiver(ackReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns false in every case, even after home has been handled by finishing.
        return false;
    }
    @Override
    public void onResume(){
        super.onResume();
        // A new CommandSender replaces the previous one on every resume.
        commandSender= new CommandSender(this);

    }
    public class UpdateProgrammingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Msg_type_Upd_Programming newmessage = (Msg_type_Upd_Programming) intent
                    .getSerializableExtra("msg");
            // Only an entry whose serial equals this screen's serial extra ends the operation;
            // entries for other devices are ignored.
            for (Msg_type_Upd_Programming.Data entry : newmessage.getData())
            {
                if(entry.getSerial().equals(getIntent().getStringExtra("serial")))
                {
                    ackTimeout.cancel();
                    SendCommandTask okUpdate = new SendCommandTask();
                    // false is the flag passed on completion, in contrast to the true sent when
                    // the ack arrives.
                    okUpdate.execute(false);
                    tv.setText(getResources().getString(R.string.rip_clomp));
                    bt.setEnabled(true);
                    bt.setSelected(false);
                    pb.setVisibility(View.GONE);

                }
            }
        }
    }

    public class NonceAckReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "nonce" extra reads as -1, which never equals a generated nonce.
            int receivedNonce = intent.getIntExtra("nonce", -1);
            if(receivedNonce==nonce)
            {
                tv.setText(getResources().getString(R.string.rip_in_corso));
                SendCommandTask okUpdate = new SendCommandTask();
                okUpdate.execute(true);
                ackTimeout.cancel();


                // Cancelling any earlier timer means repeated acks leave only one pending
                // registration.
                if(registerDelay!=null)
                    registerDelay.cancel();
                registerDelay = new CountDownTimer(8000, 1000) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                       // Unregistering before registering keeps updateReceiver from being added
                       // twice when several acks arrive.
                       LocalBroadcastManager.getInstance(Ripristiono_Configurazione_Activity.this).unregisterReceiver(updateReceiver);
                       LocalBroadcastManager.getInstance(Ripristiono_Configurazione_Activity.this).registerReceiver(updateReceiver, updateFilter);
                    }
                };
                registerDelay.start();

            }
        }
    }
}
