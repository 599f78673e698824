/*
 * Registers a smart gate with the server from a name and a serial, where the serial is typed in or
 * filled from a QR scan. On success it sends the user to a firmware upgrade or to programming
 * mode. If a "seriale" is already stored and setup is not marked complete, the fragment hands over
 * to ProgrammingFragment at once instead. Saving validates both fields, calls
 * ApiClient.registerSmartGate on a background AsyncTask and reads the JSON reply on the UI thread.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import it.evvaria.activity.Programming_Mode_Activity;
import it.evvaria.activity.QRCodeScannerActivity;
import it.evvaria.activity.R;
import it.evvaria.activity.Upgrade_Firm_Activity;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFragment extends Fragment implements OnShowcaseEventListener {

  final int fragmentMode = 2;

  EditText serialField;
  EditText nameField;
  SharedPreferences prefs;

  Button qrButton;

  // listener callbacks: only onShowcaseViewHide stores that the first configuration was shown
  @Override
  public void onShowcaseViewTouchBlocked(MotionEvent event) {


  }

  @Override
  public void onShowcaseViewHide(ShowcaseView result) {

    prefs.edit().putBoolean("first_conf_sg", true).commit();
  }

  @Override
  public void onShowcaseViewDidHide(ShowcaseView result) {


  }

  @Override
  public void onShowcaseViewShow(ShowcaseView result) {


  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // This runs for every result, including cancelled ones, before the request code is checked.
    getActivity().overridePendingTransition(R.anim.slideinright, R.anim.slideoutright);

    // 12345 is the request code the QR button below uses, and the scanner returns the serial in
    // the "data" extra.
    if (resultCode == Activity.RESULT_OK && requestCode == 12345) {

      String serial = data.getStringExtra("data");
      serialField.setText(serial);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_edit, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    prefs = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.configurazionesmartgatefrag, container, false);
    setHasOptionsMenu(true);

    // With a stored "seriale" and setup not completed, the form is skipped. The early return
    // leaves serialField, nameField and qrButton unassigned.
    if (!prefs.getString("seriale", "").equals("")
        && !prefs.getBoolean("configurazione_completata", false)) {

      getFragmentManager().beginTransaction().replace(R.id.frame, new ProgrammingFragment()).commit();
      return rootView;
    }
    serialField = (EditText) rootView.findViewById(R.id.editText1);
    nameField = (EditText) rootView.findViewById(R.id.editText_nomesg);
    // This keeps the soft keyboard closed when the form first appears.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    qrButton = (Button) rootView.findViewById(R.id.buttonqr);

    qrButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
        startActivityForResult(intent, 12345);
      }
    });

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (!prefs.getBoolean("first_conf_sg", false)) {

      new CountDownTimer(250, 250) {
        @Override public void onTick(long millisUntilFinished) {


        }

        @Override public void onFinish() {


        }
      }.start();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.save_edit) {
      boolean cancel = false;

      // Both fields are checked even when the first one fails, so each empty field shows its own
      // error at once.
      if (TextUtils.isEmpty(nameField.getText().toString())) {
        nameField.setError(getString(R.string.error_field_required));
        cancel = true;
      } else {

        nameField.setError(null);
      }

      if (TextUtils.isEmpty(serialField.getText().toString())) {
        serialField.setError(getString(R.string.error_field_required));
        cancel = true;
      } else {
        serialField.setError(null);
      }

      if (!cancel) {

        // The task keeps the reply in its own field, and a new task is built on each save because
        // an AsyncTask can execute only once.
        AsyncTask<Void, Void, Void> registerGateTask = new AsyncTask<Void, Void, Void>() {

          String response;

          @Override protected Void doInBackground(Void... arg0) {

            try {
              // This runs off the UI thread. Only the raw response string is kept here, and it is
              // parsed later in onPostExecute.
              ApiClient api = new ApiClient(getActivity());
              response = api.registerSmartGate(nameField.getText().toString(), serialField.getText().toString());
            } catch (TimeoutException e) {
              // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so each
              // caught failure ends in the generic error toast and the response is never parsed.
              this.cancel(true);
              e.printStackTrace();
            } catch (IOException e) {
              this.cancel(true);
              e.printStackTrace();
            } catch (JSONException e) {
              this.cancel(true);
              e.printStackTrace();
            } catch (NullPointerException e) {
              this.cancel(true);
            }

            return null;
          }

          @Override protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            try {

              JSONObject json = new JSONObject(this.response);
              int status = json.getInt("status");

              // A non-zero status means the server refused the registration, and its "error" text
              // is shown as it is.
              if (status != 0) {
                // visualizza l'errore di registrazione smartgate
                Toast.makeText(getActivity(), json.getString("error"), Toast.LENGTH_LONG).show();
                return;
              }

              // With no arguments, a successful registration ends here without leaving the screen.
              if (getArguments() != null) {
                try {

                  AppUtils.hideKeyboard(getActivity());
                } catch (Exception e) {

                }

                // This fragment is popped off the back stack once this handler returns, so it is
                // still attached while it starts the next activity.
                getFragmentManager().popBackStack();
                // Navigation details come from the nested "data" object: serial, label,
                // firmware_version and isLastVersion.
                json = json.getJSONObject("data");
                Intent intent;
                boolean isLastVersion = json.getBoolean("isLastVersion");


                // An outdated firmware leads to Upgrade_Firm_Activity with the serial, firmware
                // version and label. The return then skips the Programming_Mode_Activity start
                // below.
                if (!isLastVersion) {
                  intent = new Intent(getActivity(), Upgrade_Firm_Activity.class);


                  intent.putExtra("serial", json.getString("serial"));
                  intent.putExtra("firmware", json.getString("firmware_version"));
                  intent.putExtra("title", json.getString("label"));
                  intent.putExtra("islastversion", isLastVersion);
                  intent.putExtra("avvia_programming", true);


                  startActivity(intent);
                  return;
                }
                intent = new Intent(getActivity(), Programming_Mode_Activity.class);
                intent.putExtra("serial", json.getString("serial"));
                intent.putExtra("title", json.getString("label"));
                startActivity(intent);
              }
            } catch (Resources.NotFoundException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
              // A malformed reply or a missing key falls back to the generic error toast.
              Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
            }
          }

          @Override protected void onCancelled() {

            super.onCancelled();

            Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
          }

        };

        registerGateTask.execute();
      }
    }
    // The super result is returned for every item, whether handled here or not.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    if (requestCode == 2 && grantResults.length == 1) {

      int grantResult = grantResults[0];
    }
  }
}
