/*
 * Lets the user search places by text and returns the chosen place's woeid and town to the calling
 * activity. The search button hides the keyboard and runs an AsyncTask that calls
 * ApiClient.searchPlaces off the main thread. A non-null result replaces the places list and is
 * shown in a two-line list, while failures and null results show the same "not found" toast.
 * Tapping a row sends that place's woeid and town back with RESULT_OK and finishes. An image view
 * also toggles an extra panel with slide animations.
 */
package it.evvaria.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.api.ApiClient;
import it.evvaria.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class Woeid_Activity extends AppCompatActivity {
    ListView listView;
    ProgressBar progressBar;
    LinearLayout expandPanel;
    /**
     * Holds the last non-null search result; both the adapter's getView and the click listener
     * index into it by row position, so it must match the list shown.
     */
    List<Place> places;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woeid_);
        final EditText editText = (EditText) findViewById(R.id.editText1);
        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        expandPanel = (LinearLayout) findViewById(R.id.expands);
        View expand_button = findViewById(R.id.imageView1);
        expand_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is shown first and then animated in, so the slide-in is visible.
                if (expandPanel.getVisibility() == View.GONE) {
                    expandPanel.setVisibility(View.VISIBLE);
                    Animation slideUp = AnimationUtils.loadAnimation(Woeid_Activity.this, R.anim.in);
                    expandPanel.startAnimation(slideUp);
                } else {
                    // The slide-out is started before the panel is hidden; visibility is not
                    // deferred until the animation ends.
                    Animation slideDown = AnimationUtils.loadAnimation(Woeid_Activity.this, R.anim.out);
                    expandPanel.startAnimation(slideDown);
                    expandPanel.setVisibility(View.GONE);
                }
            }
        });

        View find_btn = findViewById(R.id.button1);
        find_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard so the results list is not covered.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                (new AsyncTask<String, Void, Void>() {
                    List<Place> found;

                    @Override
                    protected void onPreExecute() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            ApiClient client = new ApiClient(Woeid_Activity.this);
                            // params[0] is the text of the search field passed to execute.
                            found = client.searchPlaces(params[0]);
                        } catch (TimeoutException timeexc) {
// Gestione sta TimeoutException dentro un try-catch per gestire il timeout
                            cancel(true);
                            timeexc.printStackTrace();
                        } catch (IOException fileexc) {
                            cancel(true);
                            fileexc.printStackTrace();
                        } catch (JSONException e) {
                            cancel(true);
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            // Every caught failure cancels the task, so onCancelled shows the same
                            // toast as an empty result.
                            cancel(true);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        progressBar.setVisibility(View.GONE);
                        List<Map<String, String>> res = new ArrayList<Map<String, String>>();
                        // On a null result the previous adapter and places stay in place and only
                        // a toast is shown.
                        if (found != null) {
                            places = found;
                            for (final Place place : places) {
                                // Each row map feeds SimpleAdapter's binding of "Town" and
                                // "nazione", which getView then overwrites from places.
                                res.add(new HashMap<String, String>() {{
                                    put("nazione", place.getCountry() != null ? place.getCountry() : "");
                                    put("regione", place.getProvince() != null ? place.getProvince() : "");
                                    put("provincia", place.getProvince() != null ? place.getProvince() : "");
                                    put("Town", place.getTown() != null ? place.getTown() : "");
                                }});
                            }

                            // Row text comes from the override below rather than only from the map
                            // values, so the second line can join three fields.
                            final SimpleAdapter adapter = new SimpleAdapter(Woeid_Activity.this, res, android.R.layout.simple_list_item_2, new String[]{"Town", "nazione"}, new int[]{android.R.id.text1, android.R.id.text2}) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    // Null parts become empty strings joined by single spaces;
                                    // country "Italy", no region and province "MI" give "Italy
                                    // MI" with a double space.
                                    Place place = places.get(position);
                                    ((TextView) view.findViewById(android.R.id.text1)).setText(place.getTown() != null ? place.getTown() : "");
                                    ((TextView) view.findViewById(android.R.id.text2))
                                            .setText(
                                                    (place.getCountry() != null ? place.getCountry() : "") + " " +
                                                            (place.getRegion() != null ? place.getRegion() : "") + " " +
                                                            (place.getProvince() != null ? place.getProvince() : ""));
                                    return view;
                                }
                            };
                            // Setting a new adapter replaces the previous search's rows.
                            listView.setAdapter(adapter);
                        } else {
                            Toast.makeText(Woeid_Activity.this, getString(R.string.resultnot), Toast.LENGTH_LONG).show();
                        }
                    }


                    @Override
                    protected void onCancelled() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Woeid_Activity.this, getString(R.string.resultnot), Toast.LENGTH_LONG).show();
                    }
                }).execute(editText.getText().toString());

            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The woeid and town come from the same places entry that the tapped row displays.
                intent.putExtra("woeid", places.get(position).getWoeid());
                intent.putExtra("town", places.get(position).getTown());
                // The caller receives both extras with RESULT_OK; leaving without a tap returns no
                // result data.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
