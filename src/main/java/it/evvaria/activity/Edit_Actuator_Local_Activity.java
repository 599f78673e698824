package it.evvaria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import it.evvaria.model.LocalServices;

import java.io.IOException;

import org.json.JSONException;

/**
 * Edits an actuator of a local gateway: its name, its type and, for types 0 and 2, its timing.
 * The change is saved straight to the gateway at "sg_ip". On success the row position "id_list"
 * and the new name "titolo" go back to Add_Actuators_Local.
 */
public class Edit_Actuator_Local_Activity extends AppCompatActivity {

	private EditText nameEdit;
	private RadioGroup typeGroup;
	private RelativeLayout seekLayout;
	private SeekBar timingSeekBar;
	private EditText timingEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_actuator_local_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		getSupportActionBar().setSubtitle(getIntent().getStringExtra("sg_ip"));

		nameEdit = (EditText) findViewById(R.id.editText1);
		typeGroup = (RadioGroup) findViewById(R.id.radiogroup);
		seekLayout = (RelativeLayout) findViewById(R.id.layseek);
		timingSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		timingEdit = (EditText) findViewById(R.id.textView2);

		nameEdit.setText(getIntent().getStringExtra("name"));

		// As in Edit_Actuator_Activity the bar holds the timing times ten: 0..400 stands for
		// 0.0..40.0 seconds.
		timingSeekBar.setMax(400);

		// Types 0, 1 and 2 are the three radio buttons; any other type, or none, hides the choice.
		int type = getIntent().getIntExtra("actuator_type", -1);
		if (type >= 0 && type <= 2) {
			((RadioButton) typeGroup.getChildAt(type)).setChecked(true);
		} else {
			typeGroup.setVisibility(View.GONE);
			findViewById(R.id.textView7).setVisibility(View.GONE);
		}
		seekLayout.setVisibility(type == 0 || type == 2 ? View.VISIBLE : View.GONE);

		// The timing comes as a String, e.g. "1.5".
		if (getIntent().getStringExtra("actuator_timing") != null) {
			try {
				float timing = Float.parseFloat(getIntent().getStringExtra("actuator_timing"));
				timingEdit.setText(String.valueOf(timing));
				timingSeekBar.setProgress((int) (timing * 10));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int type = group.indexOfChild(findViewById(checkedId));
				seekLayout.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
			}
		});

		timingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					timingEdit.setText("" + (float) progress / 10);
					timingEdit.setSelection(timingEdit.getText().length());
				}
			}
		});

		timingEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (timingEdit.getText().toString().equals(""))
					timingSeekBar.setProgress(0);
				else {
					try {
						timingSeekBar.setProgress((int) (Float.parseFloat(timingEdit.getText().toString()) * 10));
					} catch (NumberFormatException e) {
						// incomplete input such as "."
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return false;
			case R.id.save_edit:
				new SaveLocalActuatorTask().execute();
				return false;
			default:
				break;
		}
		return false;
	}

	/**
	 * Sends name, type and timing to the gateway through LocalServices.saveActuator. The timing
	 * goes only for types 0 and 2; a hidden type choice is saved as type 3, as in
	 * Edit_Actuator_Activity.
	 */
	class SaveLocalActuatorTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		String name;
		String type;
		String period;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			name = nameEdit.getText().toString();
			int actuatorType = typeGroup.isShown()
					? typeGroup.indexOfChild(findViewById(typeGroup.getCheckedRadioButtonId())) : 3;
			type = "" + actuatorType;
			period = null;
			if (actuatorType == 0 || actuatorType == 2) {
				float timing = (float) timingSeekBar.getProgress() / 10;
				try {
					timing = Math.min(Float.parseFloat(timingEdit.getText().toString()), timingSeekBar.getMax() / 10f);
				} catch (NumberFormatException e) {
					// incomplete input such as "."
				}
				timingEdit.setText(String.valueOf(timing));
				period = "" + timing;
			}
			progressDialog = new ProgressDialog(Edit_Actuator_Local_Activity.this);
			progressDialog.setMessage(getString(R.string.progress));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				LocalServices locals = new LocalServices(getIntent().getStringExtra("sg_ip"));
				locals.saveActuator(type, name, getIntent().getIntExtra("id", 0), period);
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
			progressDialog.dismiss();
			Toast.makeText(Edit_Actuator_Local_Activity.this, R.string.connectionerror, Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("id_list", getIntent().getIntExtra("id_list", 0));
			returnIntent.putExtra("titolo", name);
			setResult(RESULT_OK, returnIntent);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}
}
