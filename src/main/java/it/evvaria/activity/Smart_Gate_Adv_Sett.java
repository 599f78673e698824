/*
 * Shows the advanced settings screen for one smart gate. The gate's serial, id, title and firmware
 * data arrive as extras on the launching intent. Three buttons forward those extras to the reset,
 * channel-change and firmware-upgrade screens. The fourth button asks for a password in a dialog
 * and runs PasswordCheckTask off the main thread. That task sends the gate id and password to the
 * server's unbind call, and its result (an error string or null) decides on the main thread
 * whether to show an error or to put a fresh gate list in the content frame and close this screen.
 */
package it.evvaria.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import it.evvaria.api.ApiClient;
import it.evvaria.devices.SmartGateListFragment;

import org.json.JSONObject;

public class Smart_Gate_Adv_Sett extends AppCompatActivity
{

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    //Carico la ActionBar
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    //Carico il layout
	    setContentView(R.layout.settingadv_samrtgate);
	    
	    //Carico il titolo
	    getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
	    
	    //Hardreset
	    findViewById(R.id.button_hardreset).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
		    public void onClick(View v)
		    {
	    		Log.d("title",""+getIntent().getStringExtra("title"));
	    		
	    		Intent i = new Intent(Smart_Gate_Adv_Sett.this,Ripristiono_Configurazione_Activity.class);
	    		i.putExtra("serial",getIntent().getStringExtra("serial"));
	    		i.putExtra("title",getIntent().getStringExtra("title"));
	       		startActivity(i);
		    }
		});
	    
	    
	    //Cambio frequenza
	    findViewById(R.id.button_change_frequency).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
		    public void onClick(View v)
		    {
	    		Log.d("title",""+getIntent().getStringExtra("title"));
	    		
	    		Intent i = new Intent(Smart_Gate_Adv_Sett.this,CambioCanaleGateBee_Activity.class);
	    		i.putExtra("serial",getIntent().getStringExtra("serial"));
	    		// The id defaults to 0 when the launching intent carries none, the same default
	    		// the unbind request in PasswordCheckTask uses.
	    		i.putExtra("id",getIntent().getIntExtra("id",0));
	    		i.putExtra("title",getIntent().getStringExtra("title"));
	       		startActivity(i);
		    }
		});
	    
	    
	    
	    //Disassocia gate
	    findViewById(R.id.button_disassocia).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
		    public void onClick(View v)
		    {
	    		//Creo il dialog di conferma password
	    		AlertDialog.Builder alert = new AlertDialog.Builder(Smart_Gate_Adv_Sett.this);
	    		alert.setTitle(getIntent().getStringExtra("title"));
	    		alert.setMessage(R.string.prompt_password_confirm);
	    		// The password field is built in code and set as the dialog's view; it is final so
	    		// the positive-button listener can read its text when pressed.
	    		final EditText input =  new EditText(Smart_Gate_Adv_Sett.this);
	    		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    		
	    		alert.setView(input);
	    		
	    		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int whichButton)
	    			{
	    				try
	    				{
		    				//Controllo password
	    					String password = input.getText().toString();
		    				// The anonymous subclass supplies onPostExecute, so the unbind outcome
		    				// is handled on the main thread after doInBackground returns; a null
		    				// result means the server answered with status 0.
		    				PasswordCheckTask passwordCheckTask = new PasswordCheckTask()
		    				{
							@Override
							protected void onPostExecute(String error)
							{
							if(error!=null)
							{
								//Visualizzo errore se presente
								AlertDialog.Builder ad = new AlertDialog.Builder(Smart_Gate_Adv_Sett.this);
								ad.setTitle(R.string.erroreoper);
								ad.setMessage(error);
								ad.show();
							}
							else
							{
								//Se va a buon fine, riconduco alla lista gate
								SmartGateListFragment f = new SmartGateListFragment();
					    		FragmentManager fmn = getFragmentManager();
										
										
										//Ripulisco il backstack
										if(f!=null)
										{
											try
											{
												// Popping with a null name and
												// POP_BACK_STACK_INCLUSIVE removes every entry on
												// the fragment back stack, so the gate list that
												// follows is the only fragment left in the frame.
												fmn.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
											}
											catch(Exception e){};
											try
											{
												// A plain commit throws IllegalStateException once
												// the activity's state has been saved; the fallback
												// commitAllowingStateLoss still applies the replace,
												// but that replace can be lost if the state is later
												// restored.
												fmn.beginTransaction().replace(R.id.content_frame, f).commit();
											}
											catch(Exception e)
											{
												try
												{
												fmn.beginTransaction().replace(R.id.content_frame, f).commitAllowingStateLoss();
												}
												catch(Exception ee){};
											}
										}
										//Chiudo
										
										
								Smart_Gate_Adv_Sett.this.finish();
							}
							}
							};
							// AsyncTask.execute must run on the main thread, which dialog button
							// callbacks do, and an instance can execute only once, so a new task
							// is built for each press.
							passwordCheckTask.execute(password);
	    				}
	    				catch(Exception e)
	    				{};
	    			}
	    		});

	    		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int whichButton)
	    			{
	    				//Codice in caso di querulo impunito
	    			}
	    		});
	    		alert.show();

	       		
		    }
		});
	    
	    
	    //Update gate
	    findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener()
		{
	    	@Override
		    public void onClick(View v)
		    {
	    		// The upgrade screen also gets the firmware string and the islastversion flag,
	    		// which is false when the extra is missing.
	    		Intent i = new Intent(Smart_Gate_Adv_Sett.this,Upgrade_Firm_Activity.class);
	    		i.putExtra("serial",getIntent().getStringExtra("serial"));
	    		i.putExtra("firmware",getIntent().getStringExtra("firmware"));
	    		i.putExtra("title",getIntent().getStringExtra("title"));
	    	   	i.putExtra("islastversion",getIntent().getBooleanExtra("islastversion",false));
	       		startActivity(i);
		    }
		});
    
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	
	
	/**
	 * Runs the unbind request on a worker thread; it is an inner class so it can read this
	 * activity's intent, context and string resources.
	 */
	class PasswordCheckTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Sends the gate id and args[0], the password, through ApiClient.unboundGate and parses
		 * the reply as JSON. A non-zero status returns the server's error text. A network or JSON
		 * failure, including a missing status or error field, returns the generic operation-failed
		 * string. Status 0 falls through to null, which the caller treats as success.
		 */
		protected String checkPassword(String... args)
		{
			//Chiamo il server per controllare la password
			try
			{
				String msg = new ApiClient(Smart_Gate_Adv_Sett.this).unboundGate(getIntent().getIntExtra("id",0),args[0]);
				JSONObject jobj = new JSONObject(msg);
				
				if(jobj.getInt("status")!=0)
				{
					//Restituisco l'errore in stringa
					return jobj.getString("error");
				}
			}
			catch(Exception e)
			{e.printStackTrace();
			return getString(R.string.erroreoper);}
			return null;
		}

		@Override
		protected String doInBackground(String... args)
		{
			return checkPassword(args);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action-bar up arrow is handled; it closes this screen and returns to whichever
		// activity launched it.
		if (item.getItemId() == android.R.id.home) {
	    	finish();
		}
		return false;
	}
	
}
