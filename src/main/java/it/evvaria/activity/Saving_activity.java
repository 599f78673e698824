/*
 * Shows the entries of a SavingServiceBees object passed as the "data" extra as a list. Each row
 * has the entry's name, its value turned into a euro amount, an icon tinted with the entry's
 * color, a short name and a reset button. After confirmation in a dialog, the reset button calls
 * saveSavingServiceBee with the entry id and true on a background thread, then shows a Snackbar
 * reporting that the command was sent or that there was a network error. When the extra is
 * missing, only the textView22 placeholder is shown.
 */
package it.evvaria.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.api.ApiClient;
import it.evvaria.model.SavingServiceBees;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Saving_activity extends AppCompatActivity  {



    /**
     * Read by the adapter and the reset handlers after onCreate, so it must keep the same entries
     * in the same order for the list to stay correct.
     */
    SavingServiceBees savingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saving_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close);
        savingData = (SavingServiceBees) getIntent().getSerializableExtra("data");
        // Each map holds the "name" and "value" keys that the SimpleAdapter binds to textView1 and
        // textView2.
        List<Map<String, Object>> dataList = new ArrayList();
        if (savingData != null)
        {   findViewById(R.id.textView22).setVisibility(View.GONE);
            for (final SavingServiceBees._SavingServiceBees s : savingData.getData().getSavingServiceBees()) {
                // Double-brace initialisation builds an anonymous HashMap subclass whose
                // initializer fills the two keys for this entry.
                Map<String, Object> datum = new HashMap<String, Object>() {{
                    put("name", s.getName());
                     // A new DecimalFormat is made per entry with the default locale's pattern,
                     // capped at two fraction digits.
                     DecimalFormat df =new DecimalFormat();
                      df.setMaximumFractionDigits(2);
                    // Example: beeValue 10000 gives 10 * 0.21 = 2.1, shown with at most two
                    // decimals in the default locale, as "2.1€" or "2,1€".
                    put("value", df.format(((s.getBeeValue()/1000)*0.21))+"€");
                }};
                dataList.add(datum);
            }


            SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.row_saving_activity,
                    new String[]{"name", "value",}, new int[]{R.id.textView1, R.id.textView2}) {

                // Together with isEnabled returning false for every position, rows cannot be
                // selected; only each row's reset button responds.
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {

                    return false;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ImageView imcon = (ImageView) view.findViewById(R.id.imageView1);
                    // The position indexes the entry array directly, which matches the row because
                    // dataList was built from that array in the same order. The color needs at
                    // least three components: red, green and blue.
                    int[] rgb = savingData.getData().getSavingServiceBees()[position].getColor();
                    imcon.setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]));
                    TextView tvp = (TextView) view.findViewById(R.id.textViewcont);
                    tvp.setText(savingData.getData().getSavingServiceBees()[position].getShort_name());

                    // A new listener is set on each getView call, so a recycled row view always
                    // captures its current position.
                    view.findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder resetDialog = new AlertDialog.Builder(Saving_activity.this);
                            resetDialog.setMessage(getString(R.string.res_cou) + savingData.getData().getSavingServiceBees()[position].getName() + " ?");
                            resetDialog.setTitle("Reset!");
                            resetDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();


                                }
                            });
                            resetDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {

                                    // The request runs off the main thread. An IOException,
                                    // JSONException or NullPointerException cancels the task, so
                                    // onCancelled shows the network error instead of the success
                                    // Snackbar. Other exceptions are not caught here.
                                    AsyncTask<Void, Void, Void> reset_counter = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            try {
                                                ApiClient api = new ApiClient(Saving_activity.this);
                                                try {
                                                    api.saveSavingServiceBee(savingData.getData().getSavingServiceBees()[position].getId(), true);

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    cancel(true);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    cancel(true);
                                                }

                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                cancel(true);
                                            }

                                            return null;
                                        }

                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);


                                            Snackbar.make(findViewById(R.id.listView3), R.string.command_send, Snackbar.LENGTH_LONG).show();

                                        }

                                        @Override
                                        protected void onCancelled() {
                                            super.onCancelled();


                                            Snackbar.make(findViewById(R.id.listView3), R.string.neterror, Snackbar.LENGTH_LONG).show();


                                        }


                                    };
                                    reset_counter.execute();

                                    // The dialog closes right away, without waiting for the
                                    // request; its result is shown only through the Snackbar.
                                    dialog.dismiss();


                                }
                            });

                            resetDialog.show();
                        }
                    });


                    return view;
                }


            };


            ((ListView) findViewById(R.id.listView3)).setAdapter(adapter);
        }
        else
        {
            ((TextView)findViewById(R.id.textView22)).setVisibility(View.VISIBLE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Home also falls through to the base handling after finish has been called.
        return super.onOptionsItemSelected(item);
    }


}
