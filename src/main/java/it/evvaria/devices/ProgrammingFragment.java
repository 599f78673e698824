/*
 * Drives a setup-wizard step that puts one gate into programming mode so new devices can join it,
 * and counts how many do. On view creation it loads the account's gates in the background, then
 * shows an upgrade button or a start/stop button for the gate named by the "serial" argument. Each
 * start or stop runs SendProgrammingTask, sends a programming command carrying a random nonce and
 * arms a ten-second timer. AckReceiver matches broadcasts by that nonce to flip the button, and
 * UpdProgrammingReceiver counts connected devices from status broadcasts. The start button's text
 * is the shared state that says whether the next click, ack or update means starting or stopping.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynodex.application.CynoDexApplication;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.Upgrade_Firm_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.command.CommandSender;
import it.evvaria.model.Msg_type_Upd_Programming;
import it.evvaria.model.SmartGate;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ProgrammingFragment extends Fragment  {

	/**
	 * Armed by each start or stop click and cancelled by a matching ack or status update; if it
	 * runs out first, the button is reset to start.
	 */
	private CountDownTimer timeoutTimer;
	private UpdProgrammingReceiver updReceiver = null;
	private AckReceiver ackReceiver = null;
	private ProgressBar progressBar;
	private RelativeLayout counterLayout;
	private TextView counterText,alertCounterText;
	private RelativeLayout waitLayout;
	private IntentFilter ackFilter,updFilter;
	/**
	 * Devices gained since programming began, set by status updates; a non-zero value makes the
	 * stopping ack open BeesLinkedFragment.
	 */
	private int newBees = 0;
	private TextView statusText;
	private Button startButton;
	private CommandSender programmer = null;
	/**
	 * nonce is drawn once per view creation and sent with every command, so acks for this screen
	 * can be told apart; lastBeeCount keeps the latest total connected count.
	 */
	int nonce,initialBees=0,lastBeeCount = 0;
	/**
	 * Set only by showStartButton; the skip menu item finishes the wizard only once it is true.
	 */
	private boolean readyToFinish = false;
	/**
	 * Filled by LoadGateTask's background thread and read on the main thread afterwards.
	 */
	private SmartGate gate;
	private LinearLayout associateLayout;
	private AlertDialog dialog;
	private View dialogView;


  public ProgrammingFragment() {
    // Empty constructor required for fragment subclasses
  }


  public static int generateNonce(){
  	// nextInt(10000) gives 0 to 9999, so nonces range from 1 to 10000.
  	Random rand = new Random();
  	return rand.nextInt(10000) + 1;
  	
  }
  
  public class LoadGateTask extends AsyncTask<Boolean, Void, Void> {
    
	  ProgressDialog progressDialog;
	@Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the main thread inside execute(), so the dialog is up before the network call
      // starts.
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage(getString(R.string.progress));
      progressDialog.show();
    }
	
    @Override
    protected Void doInBackground(Boolean... params) {
    	
      ApiClient client = new ApiClient(getActivity());
    

      try {
		// Any of the three caught exceptions cancels the task, so onCancelled runs in place of
		// onPostExecute and gate keeps whatever value it had before.
		gate = client.getSmartGateAndBees();
      
      }catch (IOException e) {
          e.printStackTrace();
          cancel(true);
      } catch (JSONException e) {
    	  e.printStackTrace();
    	  cancel(true);
      }catch (TimeoutException e) {
    	  e.printStackTrace();
    	  // Cancelling sends a timeout to onCancelled, which shows the connection error.
    	  // IOException and JSONException are also cancelled and reach onCancelled.
    	  cancel(true);
      }
      return null;
     
    }
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	   // Exceptions are swallowed here, for example when the fragment has already lost its
    	   // activity.
    	   try {
    		    progressDialog.dismiss();
    		    Toast.makeText(getActivity(), R.string.connectionerror, Toast.LENGTH_LONG).show();
    		} catch (Exception e) {
    		    // nothing
    		}
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try {
		    progressDialog.dismiss();
		} catch (Exception e) {
		    // nothing
		}
      
  	  // A failed load leaves gate null on the first run, so neither button appears.
  	  if(gate!=null){
    	  // The gate of this step is checked, among all the account's gates.
    	  if(!selectedGate().isLastVersion()){
    		  	showUpgradeButton();

    	  }
    	  else
    		  showStartButton();     
      }
    }
  }

  
  /**
   * The loaded gate whose serial is this step's, or the first one when none matches.
   */
  SmartGate.DatiSmartGate selectedGate(){
	  // Serials match case-insensitively; with an empty data array the fallback index 0 throws.
	  for (SmartGate.DatiSmartGate g : gate.getData())
		  if (g.getSerial().equalsIgnoreCase(getArguments().getString("serial")))
			  return g;
	  return gate.getData()[0];
  }

  void showUpgradeButton(){
	  
	  // The click handler re-resolves the selected gate each time, so a reload after an upgrade is
	  // picked up.
	  startButton.setText(getString(R.string.start_upgrade));
      startButton.setVisibility(View.VISIBLE);
      startButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Avvio l'upgrade, devo fare una startActivityForResult visto che al temrine dell'upgrade dovrei
			//tornare nel wizard
			
			Intent i = new Intent(getActivity(), Upgrade_Firm_Activity.class);
			i.putExtra("serial", selectedGate().getSerial());
			i.putExtra("firmware", selectedGate().getFirmware_version());
			i.putExtra("title", selectedGate().getLabel());
			i.putExtra("wizard", true);
			i.putExtra("islastversion", selectedGate().isLastVersion());
			// Request code 40 is the one onActivityResult checks to reload the gate.
			startActivityForResult(i, 40);
		}
      });
      
  }
  
  @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Process the result from Activities that you started using
		// startActivityForResult()
		if (requestCode == 40) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				//se ho fatto l'upgrade, controllo che la versione del firm sia quella giusta:
				//Controllo della versione firmware
				
				new LoadGateTask().execute();
				break;
			default:
				break;
			}
		}
	}
  
  void showStartButton(){
	  
	  // Once the start button is offered, the skip menu item may finish the wizard.
	  readyToFinish = true;
	  associateLayout.setVisibility(View.VISIBLE);
	  startButton.setVisibility(View.VISIBLE);
	  startButton.setText(getString(R.string.startprog));
	  startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (programmer==null)
					programmer = new CommandSender(getActivity());
				
				
				if (programmer!=null){
					statusText.setText(getResources().getString(R.string.starting));
					
					// While programming runs the button reads the stop text, so this branch stops
					// and the other starts; the flag passed to the task follows the same choice.
					if(startButton.getText().toString().equals(getResources().getString(R.string.stop_prog))){
					
						statusText.setText(Html.fromHtml(getResources().getString(R.string.interrupt)));
						SendProgrammingTask task = new SendProgrammingTask();
						task.execute(false);
						
						
					}
					else {
						SendProgrammingTask task2 = new SendProgrammingTask();
						task2.execute(true);
					}	
					waitLayout.setVisibility(View.VISIBLE);
					// Mode 0 is sent when stopping and mode 1 when starting.
					programmer.sendProgrammingCommand(getArguments().getString("serial"), nonce,
							startButton.getText().toString().equals(getResources().getString(R.string.stop_prog)) ? 0 : 1);
					startButton.setSelected(true);
					// The button stays disabled until an ack, a status update or the timeout
					// re-enables it, which blocks a second command meanwhile.
					startButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					
					startTimeoutTimer();

				}
				else
					
					Toast.makeText(getActivity(), R.string.neterror, Toast.LENGTH_LONG).show();
			}
		});
  }
  public class SendProgrammingTask extends AsyncTask<Boolean, Void, Void> {


	    @Override
	    protected void onPreExecute() {
	      super.onPreExecute();

	    }

	    @Override
	    protected Void doInBackground(Boolean... params) {
	      ApiClient client = new ApiClient(getActivity());
	    	try {
	    		// Sends the step's title, the start/stop flag and the serial; every failure is
	    		// only logged and falls through to cancel, so nothing is shown to the user.
	    		client.updateSmartGateLabel(getArguments().getString("title").toString(), params[0], getArguments().getString("serial").toString());
	    		return null;
	    	    
	    	} catch (SocketTimeoutException e) {
				e.printStackTrace();
	    	} catch (IOException e) {
	            e.printStackTrace();
	        } catch (JSONException e) {
	      	  e.printStackTrace();
	        } catch (Exception e) {
	      	  e.printStackTrace();
	        } 
	      	  
	    	  cancel(true);
	    	  return null;
	     
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	      super.onPostExecute(result);
	     
	    }
	  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The application is initialised here if needed, before any API or command objects are built
    // from this activity.
    if(!((CynoDexApplication)getActivity().getApplication()).isInitialized())
    	((CynoDexApplication)getActivity().getApplication()).initialize();
    
    // Started before the views below are bound, which works because onPostExecute is posted to the
    // main thread and cannot run until this method returns.
    new LoadGateTask().execute();
    View rootView = inflater.inflate(R.layout.programming_mode_fragment, container, false);
    // A new nonce per view, so acks meant for an earlier instance of this screen are ignored.
    nonce = generateNonce();
    this.setHasOptionsMenu(true);
    associateLayout = (LinearLayout) rootView.findViewById(R.id.text_associa);
    associateLayout.setVisibility(View.GONE);
    ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
   
    AppUtils.hideKeyboard(getActivity());
    statusText = (TextView) rootView.findViewById(R.id.textView5);
    waitLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);
    counterLayout = (RelativeLayout) rootView.findViewById(R.id.counter);
    counterText = (TextView) rootView.findViewById(R.id.textView_counter);
    startButton = (Button) rootView.findViewById(R.id.textView4);
    startButton.setVisibility(View.GONE);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
    ackFilter = new IntentFilter("Ack");
 	ackReceiver = new AckReceiver();
 	// Both receivers are registered here and removed in onDestroy, so they keep receiving while
 	// the fragment is off screen.
 	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ackReceiver, ackFilter);
 	updFilter = new IntentFilter("Upd_Programming");
 	updReceiver = new UpdProgrammingReceiver();
 	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updReceiver, updFilter);
 	
 	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
    
    dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_program, null);
    alertCounterText = (TextView) dialogView.findViewById(R.id.textView2);
    builder.setView(dialogView);
    builder.setTitle(getString(R.string.search_Bee));
    builder
		.setMessage(R.string.msg_loader_search_bees)
		.setPositiveButton(R.string.finish,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						statusText.setText(Html.fromHtml(getResources().getString(R.string.interrupt)));
						
						SendProgrammingTask task = new SendProgrammingTask();
						task.execute(false);
						
						// The dialog's finish button stops programming the same way as the stop
						// click, sending flag false and mode 0, but without arming the timeout
						// timer.
						programmer.sendProgrammingCommand(getArguments().getString("serial").toString(), nonce, 0);

					}
				});
    
    dialog = builder.create();
    
    return rootView;
    
  }
  public class UpdProgrammingReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	Msg_type_Upd_Programming msgUpdProgramming = (Msg_type_Upd_Programming) intent.getSerializableExtra("msg");
	    	Msg_type_Upd_Programming.Data [] data = msgUpdProgramming.getData();

	    	// Each broadcast can carry several gates; only entries whose serial matches this
	    	// step's are used.
	    	for (int i = 0; i < data.length; i++){
	    		if (data[i].getSerial().equalsIgnoreCase(getArguments().getString("serial"))){
	    			
			        	// Any matching status update counts as a reply, so the pending timeout is
			        	// dropped.
			        	if (timeoutTimer != null)
			        		timeoutTimer.cancel();
		    		
		        	if (data[i].isInProgrmamingMode()) {
		        		
		        		// If the status update comes before the ack, it moves the button to its
		        		// stop state itself; the underline is a span, so toString still gives the
		        		// plain stop text the other checks compare against.
		        		if ( startButton.getText().toString().equals(getResources().getString(R.string.startprog))){
	        			
			        		startButton.setText(Html.fromHtml(   "<u>"+getResources().getString(R.string.stop_prog)+"</u>"));
				        	statusText.setText(Html.fromHtml(getResources().getString(R.string.msg_ack)));
				        	
				        	startButton.setSelected(false);
				        	startButton.setEnabled(true);
				        	
		        		}
		        		counterLayout.setVisibility(View.GONE);
	        			
	        			LinearLayout alertLayout = (LinearLayout) dialogView.findViewById(R.id.counterlay_alert);
	        			try {
	        				// The baseline is the count from the last gate load; if the lookup
	        				// throws, the previous baseline is kept.
	        				initialBees = selectedGate().getBeeConnected();
						} catch (Exception  e) {
							
						}
		        		
		        		alertCounterText = (TextView) dialogView.findViewById(R.id.textView2);
		        		// With 7 devices connected and a baseline of 5, the dialog shows 2 and
		        		// newBees becomes 2; a count at or below the baseline leaves both
		        		// unchanged.
		        		if ((data[i].getBeeConnected()-initialBees)>0){
		        			alertLayout.setVisibility(View.VISIBLE);
		        			alertCounterText.setText(""+(data[i].getBeeConnected()-initialBees));
		        			newBees = data[i].getBeeConnected()-initialBees;
		        		}
		        			        		
			        	counterText.setText("" + data[i].getBeeConnected());
			        	lastBeeCount = data[i].getBeeConnected();
			        		
		        	}
	    		}
	    	}
	    	
	    }
	    
  }
	
  public class AckReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	
	    	// The default 10000000 lies outside the 1 to 10000 nonce range, so an intent without a
	    	// nonce never matches.
	    	if (	intent.getIntExtra("nonce", 10000000 ) == nonce){
	    		// An ack while the button reads start confirms that programming began, so the
	    		// search dialog opens and the button switches to stop.
	    		if (startButton.getText().toString().equals(getResources().getString(R.string.startprog))){
	    			dialog.show();
	        		startButton.setText(Html.fromHtml(   "<u>"+getResources().getString(R.string.stop_prog)+"</u>"));
		        	statusText.setText(Html.fromHtml(getResources().getString(R.string.msg_ack)));
		        	startButton.setSelected(false);
		        	startButton.setEnabled(true);
	        	}
	    		else if (startButton.getText().toString().equals(getResources().getString(R.string.stop_prog))){
	    			startButton.setText(Html.fromHtml(   "<u>"+getResources().getString(R.string.startprog)+"</u>"));
		        	waitLayout.setVisibility(View.GONE);
		        	startButton.setSelected(false);
		        	startButton.setEnabled(true);
		        	// Leaves this step only when devices joined, passing the latest total count
		        	// rather than the increase.
		        	if(newBees!=0){
		        		Fragment fragment = new BeesLinkedFragment();
		        		Bundle bundle = new Bundle();
		        		bundle.putString("serial",getArguments().getString("serial"));
		        		bundle.putInt("numbee", lastBeeCount);
		        		fragment.setArguments(bundle);
		        		getFragmentManager().beginTransaction()
		                .setCustomAnimations(R.animator.card_flip_left_in_obj,
										R.animator.card_flip_left_out_obj).replace(R.id.frame, fragment).commit();	
		        	}
		        	
	    		}
            	
            	timeoutTimer.cancel();
	    	}
	     
	    	
	    }
	  }
  
  
  
  public void startTimeoutTimer() {
	    // Ten seconds in total; the one-second ticks do nothing.
	    timeoutTimer = new CountDownTimer(10000, 1000) {
	      @Override
	      public void onFinish() {
	        try {
	        	// Wrapped in try because it can fire after the views or activity are gone.
	        	startButton.setText(getResources().getString(R.string.startprog));
	        	statusText.setText(getResources().getString(R.string.neterror));
            progressBar.setVisibility(View.GONE);
            startButton.setSelected(false);
      		startButton.setEnabled(true);
	        } catch (Exception e) { }
	      }

	      @Override
	      public void onTick(long l) {}
	    }.start();
	  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // Each unregister is caught separately, so a failure on the first still lets the second run.
    try {	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ackReceiver);
    } catch (Exception e) {
}
    	try {	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updReceiver);
}catch (Exception e) {}
}
  
  @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {

			case R.id.skip:

				// A first skip before the start button is offered only shows it, which sets
				// readyToFinish, so a second skip finishes the wizard.
				if (readyToFinish) {
					SharedPreferences prefs = getActivity()
							.getSharedPreferences("EVVARIA",
									Context.MODE_PRIVATE);
					prefs.edit()
							.putBoolean("configurazione_completata", true)
							.commit();
					// The flag and the index are saved before Main_mybees starts and this activity
					// is finished.
					prefs.edit().putInt("indice", 2).commit();

					Intent i = new Intent(getActivity(),
							Main_mybees.class);
					startActivity(i);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
					getActivity().finish();

				}
				else
					showStartButton();
				

				// Returns false in both branches, so the selection is not reported as handled.
				return false;

			default:
				return false;
			}
		}

 
  @Override
  public void onResume() {
  	super.onResume();
  	// A new CommandSender is built on every resume and replaces any earlier one.
  	programmer = new CommandSender(getActivity());
      
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  	inflater.inflate(R.menu.configuration_, menu);
  }
    
}
