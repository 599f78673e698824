/*
 * Asks a gateway, identified by the serial intent extra, to switch to one of ten channels and
 * follows the reply in two stages over LocalBroadcastManager. A click sends the channel command
 * with a per-screen nonce, locks the button and starts an 8-second timeout. A matching "Ack"
 * broadcast reports the change to the cloud, stops the timeout and, after another 8 seconds,
 * registers for "Upd_Programming". An update naming this serial restores the button.
 * ChannelUpdateTask calls ApiClient off the UI thread and shows a network error toast when the
 * call fails.
 */
package it.evvaria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Msg_type_Upd_Programming;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class CambioCanaleGateBee_Activity extends AppCompatActivity {
	/**
	 * The Ack receiver stays registered for the whole activity life; the update receiver is
	 * registered only after a matching Ack.
	 */
	private CambioCanaleGateBee_Activity.AckReceiver ackReceiver=null;
	private CambioCanaleGateBee_Activity.UpdateReceiver updReceiver=null;

	private CountDownTimer timeoutTimer;

	private IntentFilter ackFilter;
	private IntentFilter updFilter;

	/**
	 * Chosen once per screen and sent with every channel command, so any Ack carrying it counts as
	 * the reply to this screen's request.
	 */
	private int nonce;
	/**
	 * Set in onDestroy so a delayed timer does not register a receiver on a finished activity.
	 */
	private boolean destroyed = false;
    private ProgressBar progressBar;

    private CommandSender sender = null;
    private Button but;
    private RelativeLayout container;
    private TextView textInfo;

	public CambioCanaleGateBee_Activity()
	{
		super();
	}

	/**
	 * nextInt(10000) yields 0 to 9999, so the nonce runs from 1 to 10000 and never equals the -1
	 * default used in AckReceiver.
	 */
	public static int generateNonce()
	{
		Random r = new Random();
		return r.nextInt(10000)+1;
	}

	public void startTimeout()
	{
		// Started on each send, cancelled when the Ack arrives and started again once the update's
		// receiver is registered. If it runs out, the button is re-enabled and the progress panel
		// hidden; the status text is left as it was.
		timeoutTimer = new CountDownTimer(8000L, 1000L) {
			@Override
			public void onFinish() {
                // The status text and progress bar are left as they were; only the button and the
                // panel are reset.
                but.setEnabled(true);
                but.setSelected(false);
                container.setVisibility(View.GONE);
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambiocanalegatebee);

        nonce = generateNonce();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        but = (Button)	findViewById(R.id.textView4);
        container = (RelativeLayout) findViewById(R.id.relativeLayout1);
        textInfo = (TextView) findViewById(R.id.textView5);

        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        final Spinner channel_spinner = (Spinner) findViewById(R.id.channel_id);

        // Builds the ten labels for channels 0 to 9; the selected position itself is sent as the
        // channel number.
        String adapterArray[] = new String[10];
        for (int i=0; i<10; i++)
            adapterArray[i] = "Canale "+i;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterArray);

        channel_spinner.setAdapter(adapter);

            but.setOnClickListener(new View.OnClickListener() {
    			@Override
                public void onClick(View v) {

                    // sender is only created in onResume, and without it the click just shows the
                    // network error toast.
                    if(sender!=null) {

                        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
                        container.setVisibility(View.VISIBLE);
                        sender.sendChannelCommand(getIntent().getStringExtra("serial"),channel_spinner.getSelectedItemPosition(),nonce);

                        but.setSelected(true);
                        but.setEnabled(false);
                    	textInfo.setText(getResources().getString(R.string.starting));
                        progressBar.setVisibility(View.VISIBLE);

                        startTimeout();
                    }else
                    {
                        Toast.makeText(CambioCanaleGateBee_Activity.this,R.string.neterror,Toast.LENGTH_LONG).show();
                    }

				}
		});

		//This intent filter handles the Ack message carrying the nonce of the request
		ackFilter = new IntentFilter("Ack");
		ackReceiver = new CambioCanaleGateBee_Activity.AckReceiver();
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(ackReceiver, ackFilter);

		//This intent filter handles the programming update; its receiver is registered
		//some time after the Ack has arrived
		updFilter = new IntentFilter("Upd_Programming");
		//instance of receiver
		updReceiver = new CambioCanaleGateBee_Activity.UpdateReceiver();
	}


	public void onDestroy() {
	    super.onDestroy();
	    destroyed = true;

	    try {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(ackReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updReceiver);
        }catch(Exception e)
        {}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) {
            finish();
		}
		// Returns false for every item, including home after finishing.
		return false;
	}

    @Override
    public void onResume() {
        super.onResume();

        // A new CommandSender is made on every resume, replacing the previous one.
        sender = new CommandSender(this);

    }

    public class AckReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a nonce extra reads -1, so it is ignored.
			if(intent.getIntExtra("nonce", -1) == nonce)
			{
				textInfo.setText(getResources().getString(R.string.change_in_corso));
				//invio aggiornamento canale al cloud
				new ChannelUpdateTask().execute(true);
				//arresto timer di sicurezza a 8 secondi
				timeoutTimer.cancel();
				//dopo 8 secondi registra il receiver per l'aggiornamento della programmazione
				new CountDownTimer(8000,1000) {
					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						if(destroyed) return;
						// Unregistering first keeps the update receiver registered only once when
						// several matching Acks arrive.
						android.support.v4.content.LocalBroadcastManager.getInstance(CambioCanaleGateBee_Activity.this).unregisterReceiver(updReceiver);
						android.support.v4.content.LocalBroadcastManager.getInstance(CambioCanaleGateBee_Activity.this).registerReceiver(updReceiver, updFilter);
						startTimeout();
					}
				}.start();

			}
		}
	}

    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Msg_type_Upd_Programming msg = (Msg_type_Upd_Programming) intent.getSerializableExtra("msg");
            for(Msg_type_Upd_Programming.Data d : msg.getData())
            {
				// Only an entry whose serial matches this screen's gateway finishes the change;
				// other entries in the same message are skipped.
				if(d.getSerial().equals(getIntent().getStringExtra("serial"))) {
					//arresto del timer di 8 secondi
					timeoutTimer.cancel();
					new ChannelUpdateTask().execute(false);
					textInfo.setText(getResources().getString(R.string.channel_clomp));
					but.setEnabled(true);
					but.setSelected(false);
					progressBar.setVisibility(View.GONE);
				}
            }
        }
    }

    /**************
     * Async task *
     ***************/
    public class ChannelUpdateTask extends AsyncTask<Boolean, Object, Void>
    {
        public ChannelUpdateTask() {
            super();
        }

        /**
         * Any failure falls through to cancel(true), which makes AsyncTask run onCancelled on the
         * UI thread instead of onPostExecute.
         */
        protected Void sendChannelUpdate(Boolean... sendUpdate) {
            try {
				ApiClient api = new ApiClient(CambioCanaleGateBee_Activity.this);
				api.updateSmartGateLabel(getIntent().getStringExtra("title").toString(), sendUpdate[0], getIntent().getStringExtra("serial").toString());
				return null;
			} catch(TimeoutException e){
				 e.printStackTrace();

            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
			catch (Exception e)
			{
				e.printStackTrace();
			}
			cancel(true);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Shown for any failure of the cloud update, both after the Ack and after the
            // programming update.
            Toast.makeText(CambioCanaleGateBee_Activity.this,R.string.neterror,Toast.LENGTH_LONG).show();
        }

        /**
         * Does nothing beyond AsyncTask's default onPostExecute.
         */
        protected void handleResult(Void result) {
            // result is the output we will use in this method
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            return sendChannelUpdate(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }


    }
}
