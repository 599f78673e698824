/*
 * Shows the remote-control actuators fetched from the server as a multiple-choice list and writes
 * the IDs of the checked ones to an NFC tag. A background task loads the actuators and keeps only
 * those for the bee ID passed in the arguments. The options-menu action collects the checked IDs
 * into a JSON array, turns on NFC dispatch for the activity and opens a dialog that only its
 * button can close. The activity passes each tag intent to the static handleTagIntent, which
 * writes only while that dialog is showing. Static fields hold the selection, tag, dialog and
 * context so the static handler can reach them without the fragment instance.
 */
package it.evvaria.devices;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Actuators;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class NfcWriteFragment extends ListFragment {
    /**
     * Server response saved by the background task and read in onPostExecute; it stays null if
     * loading fails or the fragment is detached.
     */
    Actuators actuators;
    // actuators in the order they are shown in the list
    List<Actuators.Data> listedActuators = new ArrayList<Actuators.Data>();
    /**
     * Built by the menu action just before the dialog is shown, so it is set whenever
     * handleTagIntent finds the dialog showing.
     */
    static JSONArray selectedIds;
    /**
     * Last tag delivered by an NFC intent; writeToTag writes to whichever tag was stored most
     * recently.
     */
    static Tag nfcTag;
    static AlertDialog.Builder dialogBuilder;
    static AlertDialog dialog;
    static Context context;
    static View dialogView;
    ArrayAdapter<String> adapter;
    /**
     * A value of 0 means no filter, so every actuator is listed.
     */
    int beeId=0;

    /**
     * Always stores the tag, but writes only while the dialog is open. A tag scanned with no
     * dialog showing is kept and is not written.
     */
    public static void handleTagIntent(Intent ndefIntent) {
        nfcTag = ndefIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if( dialog != null && dialog.isShowing() )
            writeToTag(selectedIds.toString());
    }

    /**
     * Writes one MIME record of type application/it.evvaria.activity with an empty id and data as
     * a US-ASCII payload, e.g. [3,7] becomes those five bytes. Ndef.get returns null for tags
     * without NDEF; the resulting NullPointerException is caught and the dialog keeps waiting.
     */
    public static void writeToTag(String data){
        try {
            NdefRecord[] records = { new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                    "application/it.evvaria.activity".getBytes(Charset.forName("US-ASCII")), new byte[0],
                    data.getBytes(Charset.forName("US-ASCII"))) };
            NdefMessage message = new NdefMessage(records);
            Ndef ndef = Ndef.get(nfcTag);
            // The tag is connected before the write, and the finally block closes that connection
            // whether or not the write throws.
            ndef.connect();
            try {
                ndef.writeNdefMessage(message);
            } finally {
                ndef.close();
            }
            // Reached only after a successful write, so on any caught failure the dialog keeps its
            // waiting content.
            ImageView imageView = (ImageView) dialogView.findViewById(R.id.imageView1);
            TextView textView = (TextView) dialogView.findViewById(R.id.textView1);
            textView.setText(R.string.msgnfc_write);
            imageView.setImageResource(R.drawable.ic_done_green_48dp);

            // Spins the done icon one full turn about its vertical axis over one second.
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(imageView,
                    "rotationY", 0f, 360f);
            imageViewObjectAnimator.setDuration(1000); // milliseconds

            imageViewObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });

            imageViewObjectAnimator.start();

            // The button is relabelled to OK, but it still only dismisses the dialog, which runs
            // the onDismiss listener set in the menu handler.
            Button btn =  dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setText("OK");
            btn.invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.config_scenario_, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never called and the write action never
        // appears.
        setHasOptionsMenu(true);
        // Kept static so the menu handler can get a layout inflater from it.
        context = getActivity();
        try {
            // If there are no arguments, getArguments returns null and the catch leaves beeId at
            // 0, so every actuator is listed.
            Bundle args = getArguments();
            beeId = args.getInt("beeID",0);
        } catch (Exception e) { }
        // Loading runs in the background, and the list created by super stays empty until
        // onPostExecute sets the adapter.
        new LoadActuatorsTask().execute();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            selectedIds = new JSONArray();
            // The array can hold false entries for positions that were checked and then unchecked,
            // so each value is tested. For example, if position 0 is checked, position 1 is
            // toggled off and position 2 is checked, the IDs of listedActuators 0 and 2 are added
            // in that order.
            SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
            int itemCount = checkedItemPositions.size();
            for (int i = 0; i < itemCount; i++) {
                int key = checkedItemPositions.keyAt(i);
                if (checkedItemPositions.get(key))
                    selectedIds.put(listedActuators.get(key).getId());
            }
            try {
                Main_mybees.enableNfcDispatch(getActivity());
            } catch (Exception e) {
            }
            // A new dialog and view are built on every tap of the action, replacing the static
            // references that writeToTag uses.
            dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_nfc, null);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setTitle(getResources().getString(R.string.title_nfc)).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            dialog = dialogBuilder.create();
            // Closing the dialog in any way reattaches the same adapter and multiple-choice mode,
            // then stops NFC dispatch so tags are no longer routed to the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface arg0) {
                    setListAdapter(adapter);
                    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    try {
                        Main_mybees.disableNfcDispatch(getActivity());
                    }catch (Exception e){}
                }
            });
            // The dialog cannot be cancelled with the back key or by tapping outside it, so its
            // button is the only way to close it and reach onDismiss.
            dialog.setCancelable(false);
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the actuator list off the UI thread, then builds the list on the UI thread.
     */
    class LoadActuatorsTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the fragment is detached, no request is made, and onPostExecute runs with
            // whatever actuators already holds.
            if( getActivity() != null ) {
                try {
                    ApiClient apiClient = new ApiClient(getActivity());
                    actuators = apiClient.getRemoteControlDevices();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    // Cancelling makes the framework call onCancelled instead of onPostExecute
                    // once this method returns.
                    cancel(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cancel(true);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            try {
                // Resources and the activity are gone once the fragment is detached, and the catch
                // absorbs the resulting exception.
                setEmptyText(getResources().getString(R.string.errorlist_empty));
                Toast.makeText(getActivity(), R.string.connectionerror, Toast.LENGTH_LONG).show();
            }catch (Exception e){

            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            List<String> values = new ArrayList<String>();
            listedActuators.clear();
            // Only a status of 0 fills the list; any other status, or no response, leaves an empty
            // list.
            if( actuators != null && actuators.getStatus() == 0 ){
                for( Actuators.Data actuator : actuators.getData() ){
                    // For example, with beeId 5 only actuators whose bee ID is 5 are kept, and
                    // with beeId 0 every actuator passes.
                    if( beeId == actuator.getBeeID() || beeId == 0 ){
                        actuator.getConfiguration();
                        values.add(actuator.getName());
                        // Names and actuators are added together, so list position i matches
                        // listedActuators.get(i), which the menu handler relies on to turn a
                        // checked position into an ID.
                        listedActuators.add(actuator);
                    }
                }
            }
            try {
                // If the fragment is detached by now, getActivity() is null and building the
                // adapter throws; the catch then tries to show the empty-list text instead.
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, values);
                setListAdapter(adapter);
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }catch(Exception e){
                try {
                    setEmptyText(getResources().getString(R.string.errorlist_empty));
                }catch (Exception ex){}
            }
        }



    }
}
