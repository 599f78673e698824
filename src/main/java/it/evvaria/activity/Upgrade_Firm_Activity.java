/*
 * Drives a firmware upgrade of one smart gate, identified by the serial extra, and tracks its
 * progress through local broadcasts. On create it registers a receiver for "Ack" and loads the
 * gate in FetchGateTask; the action button gets its listener only after that load succeeds.
 * Pressing the button on an out-of-date gate sends a target reset with value 3, sends a label
 * update flagged true and starts an 8-second fallback timer. An ack with nonce 3 swaps that timer
 * for one that registers the "Upd_Programming" receiver when it ends. A programming message for
 * this serial then completes the upgrade and reloads the gate.
 */
package it.evvaria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import it.evvaria.model.SmartGate;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Upgrade_Firm_Activity extends AppCompatActivity{
	private RelativeLayout layout;
	private AckReceiver ackReceiver = null;
	private IntentFilter ackFilter;
	private ProgrammingReceiver programmingReceiver = null;
	/**
	 * Built here but registered only when the post-acknowledgement timer finishes, so programming
	 * broadcasts sent earlier do not reach this activity.
	 */
	private IntentFilter programmingFilter;
	private Button actionButton;
	/**
	 * Created anew in every onResume; while it is still null, a button press only shows a network
	 * error toast.
	 */
	private CommandSender gateManager = null;
	private SmartGate gate;
	private ProgressBar progressBar;
	private TextView statusText;
	/**
	 * Shared by the button handler and both receivers: each stage cancels the running countdown
	 * before starting the next one or finishing.
	 */
	private CountDownTimer timer;

	 protected void onCreate(Bundle savedInstanceState)
	 {
		 
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.upgrade_activity);
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 actionButton = (Button)findViewById(R.id.textView4);
		 layout =(RelativeLayout) findViewById(R.id.relativeLayout1);
		 statusText =(TextView) findViewById(R.id.textView5);
		 progressBar =(ProgressBar) findViewById(R.id.progressBar2);
		 getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		 ackFilter = new IntentFilter("Ack");
		 ackReceiver = new AckReceiver();
		 // LocalBroadcastManager delivers only broadcasts sent within this app's process; the
		 // matching unregister is in onDestroy.
		 android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(ackReceiver, ackFilter);
		

		 programmingFilter = new IntentFilter("Upd_Programming");
		 programmingReceiver = new ProgrammingReceiver();

		 FetchGateTask  task  =  new  FetchGateTask();
		 task.execute();

		 
	 }
	 
	 
	 	
		/**
		 * Starts an 8-second countdown that does nothing on its one-second ticks. If nothing
		 * cancels it, it re-enables and deselects the button and hides the progress bar, so a
		 * reset that is never acknowledged leaves the screen usable again.
		 */
		public void startTimer(){
	 		timer = new CountDownTimer(8000, 1000) {
	 		  	public void onTick(long millisUntilFinished) 
	 		  	{}
	 		  	
	 		  	public void onFinish() 
	 		  	{
	 		  		actionButton.setEnabled(true);
	 		  		actionButton.setSelected(false);
	 		  		progressBar.setVisibility(View.GONE);
		 		}		 
			}.start();
		}

		 
		 /**
		  * Loads the gate for the serial extra into the shared gate field off the main thread. On
		  * a timeout, I/O or JSON failure it calls cancel(true), and AsyncTask then calls
		  * onCancelled instead of onPostExecute, so the button listener is installed only after a
		  * successful load.
		  */
		 class FetchGateTask  extends  AsyncTask < Void ,  Void ,  Void >
		 {
			  @Override
			  protected  Void doInBackground(Void... params)
			  {
			   
			   //Carica la SmartGate
				try
				{
					ApiClient client = new ApiClient(Upgrade_Firm_Activity.this);
			
					gate = client.getSmartGate(getIntent().getStringExtra("serial"));
					return null;
				}
				catch (TimeoutException e)
				{
					e.printStackTrace();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				} 
				cancel(true);
				return null;
			  }
			 
			  @Override
			  protected  void onPreExecute()
			  {
			   super.onPreExecute();
	
			  }
			 
			  @Override
			  protected  void onPostExecute(Void  param)
			  {
			   super.onPostExecute(param);
			   // The wizard and the registration go on once the gate runs the last firmware, after
			   // the upgrade this screen offers.
			   if(getIntent().getBooleanExtra("wizard", false) == true && gate.getData()[0].isLastVersion())
			   {
				   setResult(RESULT_OK);
				   finish();
			   	}
			   
			   // Coming from a programming start, an up-to-date gate (judged by its first data
			   // entry) goes straight to the programming screen with the same serial and title and
			   // closes this one. An out-of-date gate falls through so the upgrade button below
			   // becomes active.
			   if(getIntent().getBooleanExtra("avvia_programming", false) == true && gate.getData()[0].isLastVersion())
			   {
				   setResult(RESULT_OK);
				   Intent i = new Intent(Upgrade_Firm_Activity.this, Programming_Mode_Activity.class);
		        	i.putExtra("serial", getIntent().getStringExtra("serial"));
		        	i.putExtra("title",getIntent().getStringExtra("title"));
		        	startActivity(i);
		        		
		        	
			   	finish();
			   	}
				 // Set again on each successful load, replacing the earlier listener, so a reload
				 // after completion judges isLastVersion against the fresh gate data.
				 actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						if(!gate.getData()[0].isLastVersion())
						{
							if(gateManager!=null)
							{
								layout.setVisibility(View.VISIBLE);
								// The reset carries the value 3, the same nonce AckReceiver waits
								// for. The label update then sends title and serial with true, and
								// ProgrammingReceiver later sends the same request with false.
								gateManager.sendTargetReset(getIntent().getStringExtra("serial"),3);
								SendUpgradeTask  task = new SendUpgradeTask();
								task.execute(true);
								actionButton.setSelected(true);
								actionButton.setEnabled(false);
								statusText.setText(getResources().getString(R.string.starting));
								progressBar.setVisibility(View.VISIBLE);
								startTimer();
							}
							else
							{
								Toast.makeText(Upgrade_Firm_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(Upgrade_Firm_Activity.this);
							ad.setMessage(R.string.already_upd);
							ad.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}
							});
							ad.create().show();
						}
					}
				});
			  }
			 
			  @Override
			  protected  void onCancelled()
			  {
			   super.onCancelled();
				
				Toast.makeText( Upgrade_Firm_Activity.this, R.string.ntw_err, Toast.LENGTH_LONG).show();

			  }
			}

	
	 /**
	  * Reacts only to acknowledgements whose nonce extra is 3; a broadcast without that extra
	  * reads as 10000000 and is ignored. On a match it replaces the fallback timer with a second
	  * 8-second one, so the button is not re-enabled while the upgrade runs. Only when that second
	  * timer ends does the activity start listening for programming messages.
	  */
	 public class AckReceiver extends BroadcastReceiver  
	 { 
			@Override 
			public void onReceive(Context context, Intent intent) 
			{ 
				int nonce = intent.getIntExtra("nonce", 10000000);
				
				if(nonce == 3 )
				{
					statusText.setText(getResources().getString(R.string.upg_in_corso));
					timer.cancel(); 
					timer = new CountDownTimer(8000,1000)
					{

						@Override
				 		public void onFinish()
						{
							
							android.support.v4.content.LocalBroadcastManager.getInstance(Upgrade_Firm_Activity.this).registerReceiver(programmingReceiver,programmingFilter);
						}

	
						@Override
						public void onTick(long millisUntilFinished) {
						}

								}.start();
								
								
		 		}
			}
	 }
	
	 /**
	  * Each programming broadcast carries a serialized message whose data entries name gate
	  * serials, and only an entry matching this screen's serial acts. Such an entry stops the
	  * timer, sends the label update with false and resets the button and progress bar. It then
	  * runs FetchGateTask again so the version check and the wizard or programming exits see the
	  * new firmware.
	  */
	 public class ProgrammingReceiver extends BroadcastReceiver  
	 { 
			@Override 
			public void onReceive(Context context, Intent intent) 
			{ 
				Msg_type_Upd_Programming msg = (Msg_type_Upd_Programming) intent.getSerializableExtra("msg");
				Msg_type_Upd_Programming.Data[] data = msg.getData();
				for(Msg_type_Upd_Programming.Data gateData : data)
				{
					if(gateData.getSerial().equals(getIntent().getStringExtra("serial")))
					{
						timer.cancel();
						SendUpgradeTask  task = new SendUpgradeTask();
						task.execute(false);
						statusText.setText(getResources().getString(R.string.upg_compl));
						actionButton.setEnabled(true);
						actionButton.setSelected(false);
						progressBar.setVisibility(View.GONE);
						FetchGateTask  task2 = new FetchGateTask();
						task2.execute();
					}
				}
			}
	 }                            
	
	 
	 /**
	  * Sends updateSmartGateLabel with the title, the boolean argument and the serial. Failures
	  * are only logged and cancel the task, and nothing reacts to the outcome because the
	  * lifecycle overrides just call super.
	  */
	 public class SendUpgradeTask  extends  AsyncTask < Boolean ,  Void ,  Void >
	 {
		@Override
		protected  Void doInBackground(Boolean... arg0)
		{
			try{
				ApiClient client = new ApiClient(Upgrade_Firm_Activity.this); 
				client.updateSmartGateLabel( getIntent().getStringExtra("title").toString(), arg0[0],getIntent().getStringExtra("serial").toString());
				return null;
			} 
			catch (TimeoutException e)
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			} 
			catch (JSONException  e)
			{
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
		protected  void onPreExecute()
		{
			super.onPreExecute();
		}
		 
		@Override
		protected  void onPostExecute(Void  param)
		{
			super.onPostExecute(param);
		}
		
		@Override
		protected  void onCancelled()
		{
			super.onCancelled();
		}
	 }

	 /**
	  * Cancels any pending countdown so its onFinish cannot touch the views or register a receiver
	  * after destruction, then unregisters both receivers; the try block stops a failure there
	  * from leaving onDestroy.
	  */
	 public void onDestroy()
	 { 
			super.onDestroy();
			if(timer != null)
				timer.cancel();
			try
			{
				android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(ackReceiver);
				android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(programmingReceiver);
			}
			catch(Exception e){}
	 } 
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 	if (item.getItemId() == android.R.id.home) {
	 		finish();
	 		}
	 	return false;
	 }
	 @Override 
		public void onResume(){
			super.onResume();
			
			gateManager = new CommandSender(this);
			
		}

}
