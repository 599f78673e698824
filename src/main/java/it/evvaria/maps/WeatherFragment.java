/*
 * Runs a screen that works in one of two modes, chosen from the fragment arguments. If an "id" is
 * given, it fetches and lists weather for a location. Otherwise the user can search for places by
 * name and pick one from a list. Picking a place saves it through ApiClient and finishes the
 * activity with the response, and the delete menu item removes the entry and also finishes. The
 * lists places and weatherItems are shared with the adapters and the background tasks. Every
 * network call runs in an AsyncTask: its background step calls cancel(true) on an error, so the UI
 * step runs onCancelled instead of onPostExecute.
 */
package it.evvaria.maps;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Place;
import it.evvaria.model.Weather;
import it.evvaria.utils.AppUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment {

    /**
     * Filled by the search task and read by loadWeather by row position. It must be the same list
     * that placeAdapter shows, or a tap would choose a different entry.
     */
    List<Place> places;
    ProgressBar progressBar;
    private RecyclerView recyclerView;
    private PlaceAdapter placeAdapter;
    private WeatherAdapter weatherAdapter;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * The same list object is given to weatherAdapter. WeatherFetchTask adds rows to it and then
     * calls notifyDataSetChanged.
     */
    private List<HashMap<String,Object>> weatherItems;

    /**
     * Waits 500 ms on a Handler tied to the calling thread, then on the UI thread shows the view
     * and grows it from zero size to full size over 300 ms with an overshoot.
     */
    private void animateView(final View fab) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fab.setVisibility(View.VISIBLE);
                        fab.setScaleX(0);
                        fab.setScaleY(0);
                        ViewCompat.animate(fab).scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).setDuration(300L).setListener(null).start();
                        fab.clearAnimation();
                    }
                });

            }
        }, 500);
    }

    /**
     * Turns 12-hour text into 24-hour text, e.g. "6:42 pm" becomes "18:42". The AM/PM marker is
     * parsed in English, as the feed sends it.
     */
    public String formatTime(String time){
        SimpleDateFormat format24h=new SimpleDateFormat("HH:mm");
        SimpleDateFormat format12h=new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Date date=null;
        try {
            date=format12h.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Text that cannot be parsed is returned unchanged instead of null, so a feed value such
        // as "n/a" is still shown.
        if (date == null)
            return time;
        return format24h.format(date);
    }

    /**
     * Loads weather for the value passed to execute, then turns it into five rows of weatherItems.
     * The weather field is written in doInBackground and read in onPostExecute. It stays null if
     * the fetch failed.
     */
    private class WeatherFetchTask extends AsyncTask<String,Void,Void> {
        Weather weather;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                ApiClient client = new ApiClient(getActivity());
                weather=client.getWeather(strings[0]);
            }catch (IOException | TimeoutException | JSONException| NullPointerException e){
                // Cancelling means onPostExecute is skipped and onCancelled shows the error
                // instead.
                this.cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {progressBar.setVisibility(View.GONE);
            // The rows must be added in this order (temperature, low/high, sunrise, sunset, wind),
            // because WeatherAdapter picks each icon by position.
            weatherItems.add(new HashMap<String,Object>(){{
                put("title",getString(R.string.temp));
                put("data",weather.getQuery().getResults().getChannel().getItem().getCondition().getTemp());
                put("units",weather.getQuery().getResults().getChannel().getUnits().getTemperature());
            }});

            weatherItems.add(new HashMap<String,Object>(){{
                put("title",getString(R.string.tempL_h));
                // Uses the first forecast entry only. For example, low 12 and high 20 give
                // "12/20".
                put("data",weather.getQuery().getResults().getChannel().getItem().getForecast().get(0).getLow()+"/"+weather.getQuery().getResults().getChannel().getItem().getForecast().get(0).getHigh());
                put("units",weather.getQuery().getResults().getChannel().getUnits().getTemperature());
            }});

            weatherItems.add(new HashMap<String,Object>(){{
                put("title",getString(R.string.sunrise));
                put("data",formatTime(weather.getQuery().getResults().getChannel().getAstronomy().getSunrise()));
                put("units","");
            }});

            weatherItems.add(new HashMap<String,Object>(){{
                put("title",getString(R.string.sunset));
                put("data",formatTime(weather.getQuery().getResults().getChannel().getAstronomy().getSunset()));
                put("units","");
            }});

            weatherItems.add(new HashMap<String,Object>(){{
                put("title",getString(R.string.speed_wind));
                put("data",weather.getQuery().getResults().getChannel().getWind().getSpeed());
                put("units",weather.getQuery().getResults().getChannel().getUnits().getSpeed());
            }});

            // Refreshes the list only after all five rows are in, so the adapter sees them at
            // once.
            weatherAdapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
                try {
                    weatherAdapter.notifyDataSetChanged();
                    Snackbar.make(collapsingToolbar,getString(R.string.resultnot), Snackbar.LENGTH_LONG).show();
                }catch (Exception ex){}
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(collapsingToolbar,getString(R.string.resultnot), Snackbar.LENGTH_LONG).show();
            }catch (Exception ex){}
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_date_time, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The add button is hidden at first, and animateView brings it in at the end of this
        // method.
        final View root = inflater.inflate(R.layout.woeid_fragment, container, false);

        root.findViewById(R.id.fab_add).setVisibility(View.GONE);

        // Makes this toolbar the activity's action bar, so the menu and the up arrow appear in it.
        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = (CollapsingToolbarLayout) root.findViewById(R.id.collapsing_toolbar);
        progressBar=(ProgressBar)root.findViewById(R.id.progressBar);
        collapsingToolbar.setTitle("BeeWeather");
        // A "name" argument replaces the default title and hides the message view, because in that
        // case only the weather is shown.
        if (getArguments()!=null) {
            if (getArguments().getString("name")!=null) {
                collapsingToolbar.setTitle(getArguments().getString("name"));
                root.findViewById(R.id.msg_weather).setVisibility(View.GONE);       // Hanno già un woeid e torna solo la meteo
            }
        }

        ImageView iv=(ImageView)root.findViewById(R.id.backdrop);
        iv.setImageResource(R.drawable.ic_weather_partlycloudy_grey600_48dp);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would never be called
        // for this fragment.
        setHasOptionsMenu(true);

        recyclerView=(RecyclerView)root.findViewById(R.id.list_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // New lists each time the view is created. The adapters built below hold these same
        // objects.
        places=new ArrayList<>();
        weatherItems=new ArrayList<>();

        // An "id" argument selects weather mode; without one, or with no arguments at all, the
        // place list is shown. The fetch is started before weatherAdapter is assigned. This works
        // because onPostExecute runs later on the main thread, after this method has finished.
        if (getArguments()!=null) {
            if (getArguments().getString("id")!=null) {  // Se abbiamo già un woeid carico la task sulla meteo

                WeatherFetchTask task =new WeatherFetchTask();
                task.execute(getArguments().getString("woeid"));

                weatherAdapter=new WeatherAdapter(weatherItems, getActivity());
                recyclerView.setAdapter(weatherAdapter);
            }else{
                placeAdapter=new PlaceAdapter(places,getActivity(), new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        loadWeather(position);
                    }
                });
                recyclerView.setAdapter(placeAdapter);
            }
        }else{
            placeAdapter=new PlaceAdapter(places,getActivity(), new ItemClickListener() {
                @Override
                public void onItemClick( int position) {
                    loadWeather(position);
                }
            });
            recyclerView.setAdapter(placeAdapter);
        }

        // Starts a place search with the text in the city field. Weather rows are cleared first.
        // In list mode weatherAdapter was never created, so the refresh call throws and the error
        // is ignored.
        root.findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            root.findViewById(R.id.msg_weather).setVisibility(View.GONE);
            AppUtils.hideKeyboard(getActivity());
            weatherItems.clear();                                   // Pulisco la lista dei dati di ritorno meteo
            try {weatherAdapter.notifyDataSetChanged();}catch (Exception e){}          // E ristampo l'adapter
            new AsyncTask<String,Void,Void>() {       // Carico il List di Place al ritorno del service
                @Override
                protected Void doInBackground(String... strings) {
                    try {
                        ApiClient client = new ApiClient(getActivity());
                        // Replaces the places reference with a new list instead of filling the old
                        // one. That is why onPostExecute builds a new PlaceAdapter instead of
                        // notifying the current one.
                        places = client.searchPlaces(strings[0]);
                    } catch (TimeoutException|NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (IOException | JSONException e) {
                        cancel(true);
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                }


                @Override
                protected void onCancelled() {
                    try {
                        progressBar.setVisibility(View.GONE);
                        Snackbar.make(root.findViewById(R.id.main_content),getString(R.string.resultnot), Snackbar.LENGTH_LONG).show();
                    }catch (Exception ex){}
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    progressBar.setVisibility(View.GONE);
                    // A null list means the search gave no list, so the current adapter is kept
                    // and an error snackbar is shown instead.
                    if (places!=null) {                               // Aggiorno l'adapter solo se la ricerca ha restituito una lista
                        placeAdapter = new PlaceAdapter(places, getActivity(), new ItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                loadWeather(position);
                            }
                        });
                        recyclerView.setAdapter(placeAdapter);
                    }else
                        Snackbar.make(root.findViewById(R.id.main_content),getString(R.string.resultnot), Snackbar.LENGTH_LONG).show();
                }
            }.execute(((EditText)root.findViewById(R.id.city)).getText().toString());
            }
         });
        animateView(root.findViewById(R.id.fab_add));

        return root;
    }

    /**
     * Saves the place at the given row and returns the server's answer to the calling activity.
     * The stored "id" argument, read with get and turned into text, decides which save call is
     * made. A dialog stays open until the task ends or is cancelled.
     */
    void loadWeather(final int position) {

        final String id;
        if (getArguments()!=null&&getArguments().get("id") != null)
            id=getArguments().get("id")+"";
        else
            id=null;
        new AsyncTask<Void,Void,Void>() {

            ProgressDialog dialog;
            JSONObject result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getResources().getString(R.string.progress));
                dialog.show();

            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ApiClient api=new ApiClient(getActivity());
                    JSONObject config = new JSONObject();      // Mi preparo il body dell'addsmartbee
                    // The request body carries only the chosen place's woeid, for example
                    // {"woeid": 123}.
                    config.put("woeid", places.get(position).getWoeid());

                    JSONArray typeSection = null;
                    // The optional "sensor_type" and "device_type" arguments are parsed as JSON
                    // arrays. Each one stays null if its text cannot be parsed.
                    try {typeSection = new JSONArray(getArguments().getString("sensor_type"));} catch (Exception e) {}
                    JSONArray deviceSection = null;
                    try {deviceSection = new JSONArray(getArguments().getString("device_type"));} catch (Exception e) {}

                    // With an id, the call gets that number parsed as an int and the flag true.
                    // Without one, it gets 0 and false.
                    if (id != null)
                        result=api.saveSmartBeeType7(Integer.parseInt(id), places.get(position).getTown(),config,true,typeSection,deviceSection);
                    else
                        result=api.saveSmartBeeType7(0, places.get(position).getTown(),config,false,typeSection,deviceSection);

                }catch (TimeoutException|NullPointerException e){
                    e.printStackTrace();
                    cancel(true);
                } catch (IOException | JSONException e){
                    cancel(true);
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                if (dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Returns the server response as text under the "data" extra, sets RESULT_OK, and
                // closes the activity.
                Intent intent=new Intent();
                intent.putExtra("data", result.toString());
                getActivity().setResult(getActivity().RESULT_OK,intent);
                getActivity().finish();

            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the delete item is handled here; every item is still passed to the superclass. The
        // confirmation text depends on the "is_attached" argument, which defaults to false.
        if (item.getItemId()==R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete));
            builder.setMessage(getString(getArguments().getBoolean("is_attached", false)? R.string.msg_deletesmartbee2:R.string.msg_deletesmartbee));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progressDialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog=new ProgressDialog(getActivity());
                            // The dialog cannot be cancelled, so the user cannot dismiss it while
                            // the delete request is running.
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.progress));
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... integers) {
                            try {
                                ApiClient client=new ApiClient(getActivity());
                                client.deleteSmartBee(getArguments().get("id")+"");
                            }catch (TimeoutException|NullPointerException| IOException| JSONException e) {
                                e.printStackTrace();
                                cancel(true);
                            }
                            return null;
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(),R.string.erroreoper,Toast.LENGTH_LONG).show();
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            progressDialog.dismiss();
                            // After a successful delete, the activity finishes with RESULT_OK and
                            // no data.
                            getActivity().setResult(getActivity().RESULT_OK);
                            getActivity().finish();
                        }
                    }.execute();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(false);
        if (getArguments()!=null) {
            if (getArguments().getString("name") != null) {
                menu.getItem(0).setVisible(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * PlaceAdapter calls this with the tapped row's position. In this fragment every
     * implementation passes it to loadWeather.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

}
