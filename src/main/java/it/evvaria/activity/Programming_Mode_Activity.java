/*
 * Lets the user start or stop programming mode on the single gate named by the "serial" extra. On
 * creation it fetches gate state from the API and, if that gate is already programming, shows the
 * bee-search dialog and the stop label. A button press sends the new state twice: once to the
 * server through SetProgrammingModeTask, and once as a command through CommandSender tagged with
 * the random nonce. It then starts a 10 s timeout. The button's current label is the shared state
 * that decides direction. Matching ack or update broadcasts cancel the timer, flip the label, and
 * may open Container_Activity when new bees were counted.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Msg_type_Upd_Programming;
import it.evvaria.model.SmartGate;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Programming_Mode_Activity extends AppCompatActivity {

 private TextView statusText;
 private RelativeLayout progressLayout;
 private Button actionButton;
 /**
  * Chosen once in onCreate and reused for both start and stop commands. AckReceiver accepts only
  * acks whose "nonce" extra equals it.
  */
 int nonce;
 private AlertDialog dialog;
 private Builder dialogBuilder;
 private CommandSender commander = null;
 private AckReceiver ackReceiver = null;
 private ProgrammingUpdateReceiver updateReceiver = null;
 private IntentFilter ackFilter;
 private IntentFilter updateFilter;
 private CountDownTimer timeoutTimer;
 private RelativeLayout counterLayout;
 private TextView counterText;
 private TextView alertCounterText;
 private View alertView;
 /**
  * Baseline of bees already linked before this session. It is set only for firmware strings
  * sorting after "Y2014M1D8" and otherwise stays 0, so every connected bee then counts as new.
  */
 private int beeConnected = 0;
 private int totalBees;
 /**
  * Set only by ProgrammingUpdateReceiver. A non-zero value when programming ends makes the
  * activity open the bee list and finish.
  */
 private int remainingBees;
 private ProgressBar progressBar;

 /**
  * nextInt(10000) yields 0..9999, so the nonce is 1..10000. AckReceiver's missing-extra default of
  * 10000000 can therefore never match.
  */
 public static int generateNonce(){
	return new Random().nextInt(10000) + 1;
   }

   /**
    * One-shot 10 s timer with no per-tick work. When it expires, it refetches the gate state and
    * restores the start label with a network error. An update or ack for this gate cancels it first.
    */
   public void startTimeout(){
	timeoutTimer = new CountDownTimer(10000,1000){

	 @Override
	 public void onFinish() {
		
	  // Refetching resyncs the screen. If the gate did enter programming mode but no ack or update
	  // arrived, showGates can still reopen the dialog and set the stop label.
	  new FetchGatesTask().execute(); 
	  actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.startprog)+"</u>"));
	  statusText.setText(getResources().getString(R.string.neterror));
	  progressBar.setVisibility(View.GONE);
	  actionButton.setSelected(false);
		actionButton.setEnabled(true);
		
	 }

	 @Override
	 public void onTick(long millisUntilFinished) {
	 
		
	 }
	};
	timeoutTimer.start();
   }
 @Override
 protected void onCreate(Bundle savedInstanceState) {
   
  super.onCreate(savedInstanceState);
  setContentView(R.layout.programming_mode_activity);
  nonce = generateNonce();
  statusText = (TextView)findViewById(R.id.textView5);
  progressLayout=(RelativeLayout)findViewById(R.id.relativeLayout1);
  counterLayout = (RelativeLayout)findViewById(R.id.counter);
  // The "title" extra is also sent to the server by SetProgrammingModeTask, and the "serial" extra
  // selects the gate in every receiver and task.
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  getSupportActionBar().setTitle(this.getIntent().getStringExtra("title"));
  counterText = (TextView)this.findViewById(R.id.textView_counter);
  actionButton = (Button)findViewById(R.id.textView4);
  progressBar=(ProgressBar)this.findViewById(R.id.progressBar2);
  dialogBuilder = new Builder(this);
  // Inflated once and kept, so ProgrammingUpdateReceiver can later look up and update the counter
  // views inside the same dialog content.
  alertView = LayoutInflater.from(this).inflate(R.layout.alertdialog_program,null);
  alertCounterText = (TextView)alertView.findViewById(R.id.textView2);
  // The dialog cannot be dismissed by back or outside taps. The finish button is the only exit,
  // and it always sends a stop.
  dialogBuilder.setCancelable(false);
  dialogBuilder.setView(alertView);
  dialogBuilder.setTitle(R.string.search_Bee);
  dialogBuilder.setMessage(R.string.msg_loader_search_bees).setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	 statusText.setText(Html.fromHtml(getResources().getString(R.string.interrupt)));	
	 new SetProgrammingModeTask().execute(false);
	 // Mode 0 means stop, matching the value the action button sends when its label reads
	 // stop_prog.
	 commander.sendProgrammingCommand(getIntent().getStringExtra("serial"),nonce,0);
	 
	}
   });
   dialog = dialogBuilder.create();
   actionButton.setOnClickListener(new View.OnClickListener() {
		
	@Override
	public void onClick(View v) {
	Log.d("send", "fatto"+actionButton.getText());
	// commander is created in onResume. While it is null, the press only shows the network-error
	// toast and nothing is sent.
	if(commander != null){
	statusText.setText(getResources().getString(R.string.starting));
	// Html.fromHtml wraps the label in underline markup, but toString() yields only the plain
	// characters, so the comparison with the raw resource string still works.
	if(actionButton.getText().toString().equals(getResources().getString(R.string.stop_prog))){
	 statusText.setText(Html.fromHtml(getResources().getString(R.string.interrupt)));  
	 //mando al server lo stop della programmazione
	 new SetProgrammingModeTask().execute(false);
    }else{
	 //mando al server lo start della programmazione
	 new SetProgrammingModeTask().execute(true);
    }
	progressLayout.setVisibility(View.VISIBLE);
	// The label has not changed yet, so the same check gives 0 for stop and 1 for start. The label
	// is flipped later by the ack or update.
	commander.sendProgrammingCommand(getIntent().getStringExtra("serial"), nonce,
			actionButton.getText().toString().equals(getResources().getString(R.string.stop_prog)) ? 0 : 1);
	actionButton.setSelected(true);
	// The button stays disabled until an ack, an update for this gate, or the timeout re-enables
	// it, which blocks double sends.
	actionButton.setEnabled(false);
	progressBar.setVisibility(View.VISIBLE);
	//crea un time out da 10 secondi
	startTimeout();
	}else{
		//viene mostrato solo quando si ha un'errore
		Toast.makeText(Programming_Mode_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
	}
	}
  });
  new FetchGatesTask().execute(); 
  
  //registro l'intent filter per la ricezione degli ack
  ackFilter = new IntentFilter("Ack");
  
  //registro il receiver per la ricezione dell'ack
  
  ackReceiver = new AckReceiver();
  
  // Registered with LocalBroadcastManager, so only in-process broadcasts sent through the same
  // manager arrive. Both receivers are unregistered in onDestroy.
  android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(ackReceiver, ackFilter);
  
  updateFilter = new IntentFilter("Upd_Programming");
  
  updateReceiver = new ProgrammingUpdateReceiver();
  
  android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
 }
 
 /**
  * doInBackground delegates to fetchGates and onPostExecute to showGates. Any failure cancels the
  * task, so onCancelled shows the error toast in place of showGates.
  */
 public class FetchGatesTask extends AsyncTask<Void,Void,Void>{
  SmartGate gates;
  protected Void fetchGates(Void...params){
	ApiClient client = new ApiClient(Programming_Mode_Activity.this);
	try{
	 gates = client.getSmartGateAndBees();
	return null;
	}catch(TimeoutException e){
	 e.printStackTrace();
	}catch(NullPointerException e2){
	 e2.printStackTrace();
	}catch(IOException e3){
	 e3.printStackTrace();
	}catch(JSONException e4){
	 e4.printStackTrace();
	}catch(Exception e5){
	 e5.printStackTrace();
	}
	// Cancelling from the background thread makes AsyncTask call onCancelled instead of
	// onPostExecute.
	this.cancel(true);
	return null;
   }
   protected void showGates(Void ar){
	super.onPostExecute(ar);
	if(gates != null){
	 for(SmartGate.DatiSmartGate gate : gates.getData()){
	  if(gate.getSerial().equalsIgnoreCase(getIntent().getStringExtra("serial"))){
	   //controllo la versione del firmware: se e' successiva alla data scelta memorizzo le bee gia' connesse
	   //where X > Y == X.compareTo(Y) > 0
	   //where X < Y == X.compareTo(Y) < 0 
	   if(("Y2014M1D8").compareTo(gate.getFirmware_version()) < 0){
	    counterLayout.setVisibility(View.GONE);
		beeConnected = gate.getBeeConnected();
	   }
	   // The gate was already programming when the screen opened, so the UI is put directly into
	   // the stop state with the dialog showing.
	   if(gate.isInProgrammingMode()){
		try{
		 dialog.show();
		 progressLayout.setVisibility(View.VISIBLE);
		 actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.stop_prog)+"</u>"));
		 statusText.setVisibility(View.VISIBLE);
		 statusText.setText(Html.fromHtml(getResources().getString(R.string.msg_ack)));
		 actionButton.setSelected(false);
		 actionButton.setEnabled(true);
		}catch(Exception e){
		 
		}
        }
	}
   }
 }
}

 @Override
 protected Void doInBackground(Void... params) {
  return fetchGates(params);
 }

 @Override
 protected void onPostExecute(Void result) {
  showGates(result);
 }

 @Override
 protected void onCancelled() {
  super.onCancelled();
  Toast.makeText(Programming_Mode_Activity.this, R.string.neterror, Toast.LENGTH_LONG).show();
 }
}
 
 //task per il set instantaneo della status programming
 public class SetProgrammingModeTask extends AsyncTask<Boolean,Void,Void>{
  /**
   * status[0] true asks the server to mark the gate as programming and false clears it. Any
   * exception cancels the task and the result is ignored.
   */
  protected Void sendCommand(Boolean...status){
   ApiClient client = new ApiClient(Programming_Mode_Activity.this);
	try{
	client.updateSmartGateLabel(getIntent().getStringExtra("title").toString(),status[0], getIntent().getStringExtra("serial").toString());
	return null;
   	}catch(TimeoutException e){
	 	 e.printStackTrace();
	}catch(NullPointerException e2){
	 e2.printStackTrace();
	}catch(IOException e3){
	 e3.printStackTrace();
	}catch(JSONException e4){
	 e4.printStackTrace();
	}catch(Exception e5){
	 e5.printStackTrace();
	}
	this.cancel(true);
	return null;
 }
   /**
    * Calls only the base implementation, so a successful server update changes nothing on screen.
    */
   protected void postResult(Void ar){
	super.onPostExecute(ar);
 }
   @Override
   protected void onPreExecute() {
	
	super.onPreExecute();
   }
 
   @Override
   protected void onPostExecute(Void result) {
	postResult(result); 
   }
 
   @Override
   protected void onCancelled() {
	super.onCancelled();
  }
 
   @Override
   protected Void doInBackground(Boolean... params) {
	return sendCommand(params);
  }
 }
 
 public class ProgrammingUpdateReceiver extends BroadcastReceiver{

  @Override
  public void onReceive(Context context, Intent intent) {
	
   Log.d("upd","fatto");
   // The "msg" extra can carry several gates; only the entry whose serial matches this screen's
   // serial, ignoring case, is acted on.
   Msg_type_Upd_Programming msg = (Msg_type_Upd_Programming)intent.getSerializableExtra("msg");
   Msg_type_Upd_Programming.Data[] data = msg.getData();
   for(Msg_type_Upd_Programming.Data gate : data){
	if(gate.getSerial().equalsIgnoreCase(getIntent().getStringExtra("serial"))){
    Log.d("upd","setto"+gate.isInProgrmamingMode());
	// timeoutTimer is null until the first button press, so the cancel is wrapped and any failure
	// ignored.
	try{
	  timeoutTimer.cancel();
	 }catch(Exception e){
	  
	 }
	if(gate.isInProgrmamingMode()){
     //entro solo una volta per ricevere l'allert a schermo
	 if(actionButton.getText().toString().equals(getResources().getString(R.string.startprog))){
	  if(!dialog.isShowing()){
	  try{
	  dialog.show();
	  }catch(Exception e2){
	   
	  }}
	  actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.stop_prog)+"</u>"));
	  statusText.setText(Html.fromHtml(getResources().getString(R.string.msg_ack)));
	  actionButton.setSelected(false);
	  actionButton.setEnabled(true);
     }
     //controllo se si tratta di questo smart gate e memorizzo i numero di bee collegate
	 if(gate.getSerial().equalsIgnoreCase(getIntent().getStringExtra("serial"))){
	  
	  counterLayout.setVisibility(View.GONE);
	  LinearLayout lay = (LinearLayout)alertView.findViewById(R.id.counterlay_alert);
	  alertCounterText = (TextView)alertView.findViewById(R.id.textView2);
	  //controllo che ci siano bee connesse altrimenti non mostro il counter
	  if(gate.getBeeConnected() - beeConnected > 0){
	   lay.setVisibility(View.VISIBLE);
	   alertCounterText.setText(""+(gate.getBeeConnected() - beeConnected));
	   remainingBees = gate.getBeeConnected() - beeConnected;
	   totalBees = gate.getBeeConnected();
	  }else{
	  lay.setVisibility(View.GONE);
	  }
	 }
	  
	}else{
	 if(dialog.isShowing()){
      dialog.dismiss();
	 }
	 actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.startprog)+"</u>"));
	 progressLayout.setVisibility(View.GONE);
	 actionButton.setSelected(false);
	 actionButton.setEnabled(true);
	 //se sono state trovate delle bee passo all'activity di vederle
	 if(remainingBees != 0){
	  Intent beesIntent = new Intent(Programming_Mode_Activity.this, Container_Activity.class);
	  beesIntent.putExtra("serial", getIntent().getStringExtra("serial"));
	  beesIntent.putExtra("numbee", totalBees);
	  beesIntent.putExtra("type", 4);
	  beesIntent.putExtra("menu", false);
	  startActivity(beesIntent); 
	  finish();
	 }
	}
    }
   }
  }
}
 
 public class AckReceiver extends BroadcastReceiver{
	 
  @Override
  public void onReceive(Context context, Intent intent) {
  
   // Acks for other nonces, such as those from another instance of this screen, are ignored.
   if(intent.getIntExtra("nonce", 10000000) == nonce){	
	if(timeoutTimer != null){
	 timeoutTimer.cancel();
	}
	// The label still shows the direction that was requested. Start means the start command was
	// acknowledged, and stop means the stop was acknowledged.
	if(actionButton.getText().toString().equals(getResources().getString(R.string.startprog))){
	 dialog.show();
	 actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.stop_prog)+"</u>"));
	 actionButton.setSelected(false);
	 actionButton.setEnabled(true);
	}else if(actionButton.getText().toString().equals(getResources().getString(R.string.stop_prog))){
	 actionButton.setText(Html.fromHtml("<u>"+getResources().getString(R.string.startprog)+"</u>"));
	 progressLayout.setVisibility(View.GONE);
	 actionButton.setSelected(false);
	 actionButton.setEnabled(true);
	 if(remainingBees != 0){
	  Intent beesIntent = new Intent(Programming_Mode_Activity.this, Container_Activity.class);
      beesIntent.putExtra("serial", getIntent().getStringExtra("serial"));
      beesIntent.putExtra("numbee", totalBees);
      beesIntent.putExtra("type", 4);
      beesIntent.putExtra("menu", false);
      startActivity(beesIntent); 
      finish();
	 }  
    } 
   }  
  }
 }
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
   if (item.getItemId() == android.R.id.home) {
       finish();   
   }
   // Returns false even after handling the home button.
   return false;
 }
 
 @Override
 public void onDestroy() {
  super.onDestroy();
  // Cancelling prevents onFinish from running after the activity is destroyed.
  if(timeoutTimer != null){
   timeoutTimer.cancel();
  }
  // Unregister failures are swallowed so the rest of the teardown proceeds.
  try{
  android.support.v4.content.LocalBroadcastManager.getInstance(Programming_Mode_Activity.this).unregisterReceiver(ackReceiver);
  android.support.v4.content.LocalBroadcastManager.getInstance(Programming_Mode_Activity.this).unregisterReceiver(updateReceiver);
  }catch(Exception e){
   
  }
 }
	
 @Override
 public void onResume(){
  super.onResume();
  // A new CommandSender is built on each resume, which makes commander non-null for the button
  // handler.
  commander = new CommandSender(this);
 }
}
