/*
 * Collects a name and a serial for a gate, typed or returned by a scanning screen, and registers
 * them with the server through ApiClient before moving on to ProgrammingFragment. onCreateView
 * either forwards straight to ProgrammingFragment when the "EVVARIA" preferences hold a serial
 * whose configuration is not completed, or binds the two fields and the QR button. The button
 * checks the CAMERA permission (request code 2) and then starts Container_Activity for result
 * 12345, and onActivityResult copies the returned "data" extra into the serial field. The save
 * menu item checks both fields, then an AsyncTask sends them and, on status 0, either pops the
 * back stack or replaces the frame with ProgrammingFragment and stores the serial under "seriale".
 */
package it.evvaria.devices;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import it.evvaria.activity.Container_Activity;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the showcase listener only so that hiding a showcase records, under "first_conf_sg",
 * that the first-configuration hint has been seen; the other callbacks are empty.
 */
public class ConfigurationFragment2 extends Fragment implements com.github.amlcurran.showcaseview.OnShowcaseEventListener
{
    EditText serialField;
    EditText nameField;
    /**
     * The private "EVVARIA" preferences, assigned in onCreateView; onViewCreated and the showcase
     * callback read it, so they rely on onCreateView having run first.
     */
    SharedPreferences prefs;
    Button qrButton;
    final int fixedValue=2;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prefs = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.configurazionesmartgatefrag, container, false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called at all; with the
        // home-as-up flag below it gives the back arrow handled as android.R.id.home.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A saved "seriale" with configuration not completed jumps straight to
        // ProgrammingFragment for that gate. Only the else branch binds serialField, nameField and
        // qrButton; everything that reads them relies on that branch having run.
        if (!prefs.getString("seriale", "").equals("") && !prefs.getBoolean("configurazione_completata", false))
        {
            // Resume path: ProgrammingFragment gets only "serial", with no "title", and
            // addToBackStack lets back return here; the root view is still returned, but its
            // fields stay unbound.
            Fragment fragment = new ProgrammingFragment();
            Bundle args = new Bundle();
            args.putString("serial", prefs.getString("seriale", ""));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
        }
        else
        {
            serialField = (EditText) root.findViewById(R.id.editText1);
            nameField = (EditText) root.findViewById(R.id.editText_nomesg);
            // Keeps the keyboard closed when the form first appears.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            qrButton = (Button) root.findViewById(R.id.buttonqr);
            qrButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Without the camera permission it asks for it with code 2 and stops;
                    // onRequestPermissionsResult builds the same intent once the user grants it,
                    // so both places must stay in step.
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        FragmentCompat.requestPermissions(ConfigurationFragment2.this, new String[]{android.Manifest.permission.CAMERA}, 2);
                    else
                    {
                        Intent intent = new Intent(getActivity(), Container_Activity.class);
                        intent.putExtra("type", 121);
                        // Request code 12345 is the one onActivityResult matches; changing it here
                        // alone would drop the scanned serial.
                        startActivityForResult(intent, 12345);
                    }

                }
            });

        }
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a granted reply to request 2 with exactly one result starts the scanner; a denial
        // does nothing, so the user can still type the serial.
        if (requestCode == 2 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(getActivity(), Container_Activity.class);
            intent.putExtra("type", 121);
            startActivityForResult(intent, 12345);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The flag starts false and is only set to true by onShowcaseViewHide, so this branch runs
        // until a showcase has been hidden once.
        if(!prefs.getBoolean("first_conf_sg", false)) {
            CountDownTimer countDownTimer = new CountDownTimer(250, 250)
            {
                @Override
                public void onTick(long l) { }

                @Override
                public void onFinish() {}
            };
            countDownTimer.start();
        }
    }
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {


    }

    @Override
    public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView source) {

        // commit writes synchronously, so the flag is stored before this callback returns.
        prefs.edit().putBoolean("first_conf_sg", true).commit();
    }

    @Override
    public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView source) {

    }

    @Override
    public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView source) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The slide animation is applied for every result, including cancelled ones and other
        // request codes.
        getActivity().overridePendingTransition(R.anim.slideinright, R.anim.slideoutright);
        // Only an OK result for request 12345 is taken; the scanned text replaces whatever was
        // typed in the serial field.
        if (resultCode == getActivity().RESULT_OK && requestCode == 12345)
        {
            String serial = data.getStringExtra("data");
            serialField.setText(serial);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        FragmentManager fm = getFragmentManager();
        // On teardown, whatever fragment sits in R.id.content_frame is removed too.
        Fragment fragment = (fm.findFragmentById(R.id.content_frame));
        if (fragment != null)
        {
            try
            {
                // Any exception from this commit, for example committing after the state was
                // saved, is swallowed so the view teardown still completes.
                fm.beginTransaction().remove(fragment).commit();
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both handled cases only break, so the method always returns the superclass result rather
        // than reporting the item as consumed itself.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.save_edit:
                // Both fields are checked before giving up, so each shows its own error at once;
                // with both empty, two errors appear and no request is sent.
                boolean valid = true;
                AppUtils.hideKeyboard(getActivity());
                if (TextUtils.isEmpty(nameField.getText().toString()))
                {
                    nameField.setError(getString(R.string.error_field_required));
                    valid = false;
                }
                else
                {
                    nameField.setError(null);
                }
                if (TextUtils.isEmpty(serialField.getText().toString()))
                {
                    serialField.setError(getString(R.string.error_field_required));
                    valid = false;
                }
                else
                {
                    serialField.setError(null);
                }
                if (!valid)
                    break;
                AsyncTask<Void, Void, Void> saveChanges = new AsyncTask<Void, Void, Void>()
                {
                    // The dialog and the raw server reply are kept as task fields so that later
                    // callbacks on the UI thread can reach them.
                    ProgressDialog progressDialog;
                    String response;

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.progress));
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        return sendConfiguration(params);
                    }

                    protected Void sendConfiguration(Void... params)
                    {
                        try
                        {
                            // Sends the name first, then the serial; the reply is kept as raw JSON
                            // text and parsed only in showResult.
                            response = new ApiClient(getActivity()).registerSmartGate(
                                nameField.getText().toString(), serialField.getText().toString());
                            return null;
                        }
                        catch (TimeoutException
                            | NullPointerException
                            | IOException
                            | JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // Reached only after one of the caught failures; cancel(true) makes
                        // AsyncTask call onCancelled instead of onPostExecute, which closes the
                        // dialog and shows the error toast.
                        cancel(true);
                        return null;
                    }

                    @Override
                    protected void onCancelled()
                    {
                        super.onCancelled();
                        try
                        {
                            // A failed dismiss is ignored so that the error toast below is still
                            // shown.
                            progressDialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                        }
                        Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                    }

                    protected void showResult(Void aVoid)
                    {
                        // Calls AsyncTask's own empty onPostExecute, not the override below, so
                        // there is no recursion back into showResult.
                        super.onPostExecute(aVoid);
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch (Exception ex)
                        {

                        }
                        JSONObject responseObj = null;
                        try
                        {
                            responseObj = new JSONObject(response);
                            // Status 0 means success; any other status shows the server's "error"
                            // text in an alert whose OK button only closes it. A missing key or
                            // invalid JSON falls to the JSONException handler and its toast.
                            if (responseObj.getInt("status") == 0)
                            {
                                // When this fragment was given arguments, success only returns to
                                // the previous screen; otherwise the flow moves forward to
                                // programming the gate.
                                if(getArguments()!=null)
                                {
                                    getFragmentManager().popBackStackImmediate();
                                }
                                else
                                {
                                    AppUtils.hideKeyboard(getActivity());
                                    SharedPreferences pref = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
                                    Fragment fragment = new ProgrammingFragment();
                                    Bundle args = new Bundle();
                                    // Unlike the resume path in onCreateView, ProgrammingFragment
                                    // here receives both "serial" and "title".
                                    args.putString("serial", serialField.getText().toString());
                                    args.putString("title", nameField.getText().toString());
                                    fragment.setArguments(args);
                                    // Replaces the frame without adding to the back stack, using
                                    // card-flip animators.
                                    getFragmentManager().beginTransaction().setCustomAnimations(R.animator.card_flip_left_in_obj,
                                        R.animator.card_flip_left_out_obj).replace(R.id.frame, fragment).commit();
                                    // Read back in onCreateView, so a wizard reopened before the
                                    // end resumes at the programming step.
                                    pref.edit().putString("seriale", serialField.getText().toString()).commit();

                                }
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(responseObj.getString("error"));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                    }
                                });
                                builder.show();
                            }
                        }
                        catch (Resources.NotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        showResult(aVoid);
                    }

                };
                saveChanges.execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
