/*
 * Lets the user place a circular geofence pin on a Google map, size it in metres, kilometres, feet
 * or miles, and save it to the server. The view is built in onCreateView, and once location
 * permission is held the map is requested. onMapReady connects a fused-location client, and the
 * first fix in onLocationChanged places the marker and circle and then stops updates. Buttons,
 * long-press repeats, the radius field and the unit spinner all resize the same circle, while
 * search and map taps move it. Saving posts the marker position and circle radius, registers the
 * geofences in the response, then either leaves the screen or advances a setup sequence.
 */
package it.evvaria.devices;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.location.GeofenceBuilder;
import it.evvaria.location.GeofenceRegistrar;
import it.evvaria.location.services.Service_Position;
import it.evvaria.model.SmartPIN;
import it.evvaria.utils.AppUtils;
import it.evvaria.utils.TabFragments;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many listeners act on the shared marker and circle, which stay null until the first location
 * fix. The resize handlers swallow the exceptions that follows, and the map click listener is only
 * registered after that fix.
 */
public class SmartPinConfigFragment extends Fragment
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   LocationListener,
                   GoogleMap.OnMapClickListener,
                   GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener,
                   OnMapReadyCallback {

    /**
     * Root of the inflated layout; the button lookups in onConfigurationChanged and onResume go
     * through it, so it must be set before they run.
     */
    private ViewGroup rootView;
    /**
     * radiusLabel mirrors the radius field as "number unit" and is shown whenever the edit card is
     * hidden.
     */
    TextView rangeLabel , radiusLabel;
    EditText nameField, radiusField;
    /**
     * Set only in onMapReady; the resize and move methods dereference it, so they fail until the
     * map is ready.
     */
    private GoogleMap map;
    /**
     * Created on the first location fix. While it is null, onStart and onActivityResult may
     * reconnect the location client, and the save reads its position as the pin's coordinates.
     */
    Marker marker;
    CircleOptions circleOptions;
    /**
     * Its radius is in metres, as the Maps API takes it; the field's number is converted with
     * unitFactor.
     */
    Circle circle;
    ProgressBar progressBar;
    /**
     * Created in onMapReady, so it is null until the map is ready; onStart and onActivityResult
     * check for that.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private UiSettings uiSettings;
    /**
     * latText and lonText are refreshed on the first fix and on search, radiusText only on the
     * first fix.
     */
    String latText, lonText, radiusText;
    /**
     * Last known pin centre; set by the first fix, by search and by marker drag end, but not by
     * map taps.
     */
    LatLng position;
    private SearchView searchView;
    /**
     * Index order follows the adapter built in onCreateView: 0 m, 1 km, 2 ft, 3 mi. unitFactor,
     * decreaseRadius and the save all depend on that order.
     */
    Spinner  unitSpinner;
    CardView cardView;
    /**
     * Bound to the looper of the thread that constructs the fragment, which is where RepeatTask
     * runs and touches views and the map.
     */
    Handler handler = new Handler();
    /**
     * Pin being edited, read from the arguments. onLocationChanged uses its lat, lon and radius
     * instead of the device fix, then clears it so it applies only once.
     */
    SmartPIN.Data data = null;
    boolean hasPendingChange = false;
    /**
     * Set by a long press on the up or down button and cleared by the matching ACTION_UP or
     * ACTION_CANCEL; RepeatTask keeps going while either is true.
     */
    boolean increasingRadius = false, decreasingRadius = false;
    /**
     * Kept so onLocationChanged can enable the item at index 1 once a pin position exists.
     */
    Menu menu;

    /**
     * Pops the three buttons in from zero scale one after another. Each takes 200 ms with an
     * overshoot and starts 300, 500 and 700 ms after the call, so the last settles about 900 ms
     * in. Each view is set visible at scale zero first, so it isn't seen at full size while its
     * delay runs.
     */
    private void animateButtons(View buttonup, View buttonedit, View buttondw){

        buttonup.setVisibility(View.VISIBLE);
        buttonup.setScaleX(0.0f);
        buttonup.setScaleY(0.0f);
        android.support.v4.view.ViewCompat.animate(buttonup)
                .scaleX(1.0f).scaleY(1.0f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(200)
                .setStartDelay(300)
                .setListener(null)
                .start();


        buttonedit.setVisibility(View.VISIBLE);
        buttonedit.setScaleX(0.0f);
        buttonedit.setScaleY(0.0f);
        android.support.v4.view.ViewCompat.animate(buttonedit)
                .scaleX(1.0f).scaleY(1.0f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(200)
                .setStartDelay(500)
                .setListener(null)
                .start();


        buttondw.setVisibility(View.VISIBLE);
        buttondw.setScaleX(0.0f);
        buttondw.setScaleY(0.0f);
        android.support.v4.view.ViewCompat.animate(buttondw)
                .scaleX(1.0f).scaleY(1.0f)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(200)
                .setStartDelay(700)
                .setListener(null)
                .start();

    }

    /**
     * On Lollipop and later the map fragment is looked up in the child fragment manager, otherwise
     * in the activity's manager, and the map is requested; onMapReady continues the setup. It runs
     * only once location permission is held, either straight from onCreateView or after the grant.
     */
    private void requestMap(){

        ((MapFragment) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getChildFragmentManager() : getFragmentManager())
                .findFragmentById(R.id.map)).getMapAsync(this);

    }

    /**
     * Needs a connected apiClient, which is why onConnected calls it; fixes then arrive in
     * onLocationChanged.
     */
    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Worked example: radius 1000 gives (1000 + 500) / 500 = 3, log2 3 ≈ 1.58 and 16 − 1.58 =
     * 14.42, cast down to zoom 14. Radius 500 gives 16 − log2 1.5 ≈ 15.4, so zoom 15. A null
     * circle falls back to zoom 11.
     */
    public int zoomFor(Circle circle) {
        // Zoom 16 for 500 m, one level less each time 1.5 times the radius doubles
        return circle != null ? (int) (16 - Math.log((circle.getRadius()+(circle.getRadius()/2))/500) / Math.log(2)) : 11 ;
    }

    /**
     * Adds ten of the selected unit to the circle, converted to metres with unitFactor, and ten to
     * the field's number. Example in km: with field 5 and circle 5000 m, the circle becomes 15000
     * m and the field 15. Writing the field fires the TextWatcher, which recomputes the radius
     * from the new number. A null circle or map throws, and callers catch it.
     */
    public void increaseRadius() {

        int currentValue = 0;

        // If the field can't be parsed, currentValue stays 0, so the field is rewritten as 10 while the
        // circle still grows by one step.
        try{
            // Only the text before the first space is read, and the int cast drops any decimal
            // part.
            currentValue = (int) Float.parseFloat((radiusField.getText().toString().split(" "))[0]);
        }catch (Exception ignored){}

        circle.setRadius(circle.getRadius() + unitFactor() * 10);

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(),zoomFor(circle)));
        // Writing the field triggers the TextWatcher, which also refreshes radiusLabel and moves
        // the camera again.
        radiusField.setText((currentValue + 10)+"");

    }

    /**
     * Subtracts ten of the selected unit, mirroring increaseRadius, but only while the field's
     * number passes the floor checked below. Example in metres: 210 shrinks the circle by 10 m and
     * leaves the field at 200, and the next press stops at the check. Integer.parseInt throws on
     * text such as "12.5"; that exception reaches the caller, which swallows it, so nothing
     * changes.
     */
    public void decreaseRadius() {

        int currentValue;

        // Smallest value: 20 for km and mi, 210 for m and ft
        if (!(unitSpinner.getSelectedItemPosition() == 0 || unitSpinner.getSelectedItemPosition() == 2))
            if (!((Integer.parseInt((radiusField.getText().toString().split(" "))[0])) >= 20))
                return;

        if (unitSpinner.getSelectedItemPosition() == 0 || unitSpinner.getSelectedItemPosition() == 2)
            if (!((Integer.parseInt((radiusField.getText().toString().split(" "))[0])) >= 210))
                return;

        currentValue = (int) Float.parseFloat((radiusField.getText().toString().split(" "))[0]);
        circle.setRadius(circle.getRadius() - unitFactor() * 10);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(),zoomFor(circle)));
        radiusField.setText((currentValue - 10)+"");

    }

    /**
     * Metres per selected unit, used to turn the field's number into a circle radius and back.
     * Example: 3 mi is 3 × 1609.34 = 4828.02 m, and 100 ft is 100 × 0.3 = 30 m. Any other
     * position, including 0 for metres, gives 1.
     */
    public double unitFactor(){

        switch (unitSpinner.getSelectedItemPosition()) {
            case 1 : return 1000.0;
            case 2 : return 0.3;
            case 3 : return 1609.34;
            default: return 1;
        }

    }

    /**
     * Request code 9000 comes from the resolution started in onConnectionFailed. After a
     * successful resolution the client reconnects, but only while no marker exists, because
     * location updates aren't needed once the pin is placed. The transition override runs for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getActivity().overridePendingTransition(R.anim.slideinright,R.anim.slideoutright);
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK && apiClient != null && marker == null)
            apiClient.connect();
    }

    /**
     * Landscape hides the edit card and its toggle button and shows radiusLabel in their place.
     * Portrait brings the card and button back only when the card isn't already shown, so the
     * slide-up isn't replayed. onResume applies the same rules.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            radiusLabel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_down);
            cardView.startAnimation(animation);
            cardView.setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonedit).setVisibility(View.GONE);
        }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            if (!cardView.isShown()) {
                radiusLabel.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_up);
                cardView.startAnimation(animation);
                cardView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buttonedit).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates can only be requested on a connected client; this starts the stream that
        // onLocationChanged consumes.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Without a resolution nothing happens, and no fix arrives to place the pin.
        if (connectionResult.hasResolution()) {
            try {
                // Request code 9000 starts the Play services resolution; onActivityResult
                // reconnects when it succeeds.
                connectionResult.startResolutionForResult(getActivity(), 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Inflates the menu, keeps it for onLocationChanged, and wires the SearchView to geocode
     * submitted text and move the pin there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menusearch, menu);
        this.menu = menu;
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                              @Override
                                              public boolean onQueryTextSubmit(String query) {
                                                  // Search does nothing until the first fix has
                                                  // created the marker and circle it moves.
                                                  if(marker!=null) {

                                                      ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                                              .hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                                                      // Geocoding can block on the network, so it runs in
                                                      // doInBackground and only onPostExecute touches
                                                      // views.
                                                      final Geocoder geocoder = new Geocoder(getActivity());
                                                      new AsyncTask<String, Void, List<Address>>() {

                                                          @Override
                                                          protected List<Address> doInBackground(String... queries) {
                                                              try {
                                                                  // At most one match is asked for. An IOException
                                                                  // yields null, which onPostExecute reports as an
                                                                  // error, while an empty list means no place matched.
                                                                  return geocoder.getFromLocationName(queries[0], 1);
                                                              } catch (IOException e) {
                                                                  e.printStackTrace();
                                                                  return null;
                                                              }
                                                          }

                                                          @Override
                                                          protected void onPostExecute(List< Address > addressList) {
                                                          // The fragment may be detached before geocoding
                                                          // ends, and without an activity there is nothing to
                                                          // show.
                                                          if (getActivity() == null)
                                                              return;
                                                          if (addressList == null) {
                                                              Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
                                                              return;
                                                          }
                                                          if (addressList.size() > 0) {
                                                              double lat = addressList.get(0).getLatitude();
                                                              double lng = addressList.get(0).getLongitude();
                                                              // Only the centre and the marker move; the radius
                                                              // and the zoom stay as they were.
                                                              position = new LatLng(lat, lng);
                                                              latText = String.valueOf(lat);
                                                              lonText = String.valueOf(lng);

                                                              circle.setCenter(position);
                                                              marker.setPosition(position);

                                                              map.animateCamera(CameraUpdateFactory.newLatLng(position));

                                                          } else {
                                                              Toast.makeText(getActivity(), getString(R.string.placenot), android.widget.Toast.LENGTH_LONG).show();
                                                          }
                                                          }
                                                      }.execute(query);
                                                  }
                                                  // Returning true marks the query as handled, so the
                                                  // SearchView doesn't also run its default search
                                                  // action.
                                                  return true;
                                              }

                                              @Override
                                              public boolean onQueryTextChange(String query) {
                                                  return true;
                                              }

                                          }
        );
    }

    /**
     * Builds the UI, wires every control to the shared circle, then either requests the map or
     * asks for location permission. Order matters here. The spinner selection must be restored
     * before radiusField is filled, because the conversion reads the selected unit. The field must
     * be filled before the TextWatcher is added, so the initial text doesn't trigger a resize.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.configurazionesmartpinfrag, container, false);

        setHasOptionsMenu(true);
        animateButtons(rootView.findViewById(R.id.buttonup), rootView.findViewById(R.id.buttonedit),rootView.findViewById(R.id.buttondw));
        getActivity().setTitle(R.string.btnsmartpin);

        if (getArguments() != null) {

            try {
                // A missing or wrongly typed argument leaves data null, and the screen then starts
                // from the device location.
                data = (SmartPIN.Data) getArguments().getSerializable("datasmartpin");
            }catch (Exception ignored){}

        }

        unitSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1,
                        new String[]{"m", "km", "ft", "mi"});
        unitSpinner.setAdapter(adapter);

        if (getArguments() != null) {
            try {
                // A null data throws here, and the default selection, metres, stays.
                unitSpinner.setSelection(data.getM_u());
            }catch (Exception ignored){}
        }

        // Switching unit keeps the number in the field and reinterprets it: 5 in km is a 5000 m
        // circle, and switching to mi makes it 5 × 1609.34 = 8046.7 m. The catch also absorbs
        // calls made before the map and circle exist.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    circle.setRadius(Integer.parseInt((radiusField.getText().toString().split(" "))[0])*unitFactor());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(),zoomFor(circle)));
                    String radiusvalue = radiusField.getText().toString().split(" ")[0] + " " + unitSpinner.getSelectedItem().toString();
                    radiusLabel.setText(radiusvalue);

                }catch (Exception ignored){}
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        nameField = (EditText) rootView.findViewById(R.id.editText1);
        radiusField = (EditText) rootView.findViewById(R.id.editText4);
        rangeLabel = (TextView) rootView.findViewById(R.id.textViewsetrag);
        circleOptions = new CircleOptions();
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        radiusLabel = (TextView) rootView.findViewById(R.id.textView_rad);

        // Toggles the edit card: hiding it shows radiusLabel in its place, and showing it hides
        // the label.
        rootView.findViewById(R.id.buttonedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.hideKeyboard(getActivity());

                if (cardView.getVisibility() == View.GONE) {

                    radiusLabel.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_up);
                    cardView.startAnimation(animation);
                    cardView.setVisibility(View.VISIBLE);

                    AppUtils.hideKeyboard(getActivity());

                } else {

                    radiusLabel.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.slide_down);
                    cardView.startAnimation(animation);
                    cardView.setVisibility(View.GONE);
                }
            }
        });

        if (getArguments() != null) {
            try {
                // The stored radius is in metres, so dividing by the restored unit's factor gives
                // the field's number; for example, 5000 m with km selected gives 5. The int cast
                // drops any fraction.
                radiusField.setText(((int) (data.getRadius() / unitFactor()) + ""));
                String radiusvalue = ((int) (data.getRadius() / unitFactor()))+ " " + unitSpinner.getSelectedItem().toString();
                radiusLabel.setText(radiusvalue);
            }catch (Exception ignored){}
        }

        rootView.findViewById(R.id.buttonup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{increaseRadius();}catch (Exception ignored){}
            }
        });
        rootView.findViewById(R.id.buttonup).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The flag keeps RepeatTask reposting. Only the ACTION_UP or ACTION_CANCEL handler
                // below clears it.
                increasingRadius = true;
                handler.post(new RepeatTask());

                // Returning false leaves the long press unconsumed, so the view's click handling
                // still runs on release and applies one more step.
                return false;
            }
        });
        // Returns false so the view's own click and long-press handling still sees every event;
        // this listener only ends the repeat.
        rootView.findViewById(R.id.buttonup).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(increasingRadius)
                        increasingRadius = false;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.buttondw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{decreaseRadius();}catch (Exception ignored){}
            }
        });
        // Same long-press repeat as the up button, driving decreaseRadius until the finger lifts.
        rootView.findViewById(R.id.buttondw).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                decreasingRadius = true;
                handler.post(new RepeatTask());

                return false;
            }
        });
        rootView.findViewById(R.id.buttondw).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(decreasingRadius)
                        decreasingRadius = false;
                }
                return false;
            }
        });


        // Prefills the name and the string copies of the stored position; the map itself is
        // positioned later, in onLocationChanged.
        if(data!=null) {
            nameField.setText(data.getName());
            radiusText = String.valueOf(data.getRadius());
            latText = String.valueOf(data.getLat());
            lonText = String.valueOf(data.getLon());
        }

        // Without fine location permission the map isn't requested at all. The request uses code
        // 2, which onRequestPermissionsResult matches. When a rationale is due, the request waits
        // for the Snackbar action, shown for 8000 ms.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (android.support.v13.app.FragmentCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                Snackbar.make(rootView, R.string.permission,
                        8000)
                        .setAction(R.string.allow, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                android.support.v13.app.FragmentCompat.requestPermissions(SmartPinConfigFragment.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        2);
                            }
                        }).show();
            } else {

                android.support.v13.app.FragmentCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
            }

        }else
            requestMap();


        // Keeps radiusLabel and the circle in step with the typed number. An empty field shows 250
        // and sizes the circle as 250 of the selected unit, for example 75 m in feet. A
        // non-integer makes parseInt throw after the label is set, which leaves the circle
        // unchanged.
        radiusField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String radiusvalue;
                    if(!TextUtils.isEmpty(radiusField.getText()))
                        radiusvalue = radiusField.getText().toString().split(" ")[0];
                    else
                        radiusvalue="250";

                radiusvalue+= " " + unitSpinner.getSelectedItem().toString();
                radiusLabel.setText(radiusvalue);

                radiusvalue = radiusvalue.split(" ")[0];
                try {
                    circle.setRadius(Integer.parseInt(radiusvalue) * unitFactor());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(),zoomFor(circle)));
                }catch (Exception ignored){}

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return rootView;
    }

    /**
     * Removes the nested map fragment when the view goes away; any exception from the lookup or
     * the commit is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            if (f != null)
                getFragmentManager().beginTransaction().remove(f).commit();
        }catch (Exception ignored){}
    }

    /**
     * Places the pin from the first fix and then stops listening. It hides the progress bar,
     * enables menu item 1, adds the marker and circle, registers the map click and marker drag
     * listeners, stops updates and disconnects. An edited pin keeps its stored centre and radius
     * and ignores the fix, while a new pin takes the fix with a 10 m radius.
     */
    @Override
    public void onLocationChanged(Location location) {

        progressBar.setVisibility(View.GONE);
        menu.getItem(1).setEnabled(true);

        double lat, lng, radius = 10;

        if (data != null) {
            lat = data.getLat();
            lng = data.getLon();
            radius = data.getRadius();
            position = new LatLng(lat,lng);
        } else {
            lat = location.getLatitude();
            lng = location.getLongitude();
            position = new LatLng(lat,lng);
        }

        marker = map.addMarker(new MarkerOptions().position(new LatLng(lat,lng)));
        marker.showInfoWindow();
        map.setOnMarkerDragListener(this);
        map.setOnMapClickListener(this);

        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }

        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }

        // Disconnecting makes this a one-shot lookup. onStart only reconnects while marker is
        // null, so the client stays disconnected afterwards.
        apiClient.disconnect();

        circleOptions = new CircleOptions()
                .center(position)
                .strokeWidth(5)
                .radius(radius)
                .strokeColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone))
                .fillColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.bludone_alfa30));

        // Removing any earlier circle first means a repeated call doesn't leave a second circle on
        // the map.
        if (circle != null)
            circle.remove();

        circle = map.addCircle(circleOptions);
        latText = String.valueOf(lat);
        lonText = String.valueOf(lng);
        radiusText = String.valueOf(radius);

        // Clearing data makes the stored position apply only to the first fix. An edited pin is
        // framed with zoomFor, while a new one uses a fixed zoom of 15 and an 18° tilt.
        if (data != null) {
            data = null;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), zoomFor(circle)));
        }
        else
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .zoom(15)
                    .target(position)
                    .tilt(18)
                    .build()));

    }

    /**
     * Moves the marker and circle to the tapped point. position isn't updated here, but the save
     * reads the marker, so the tapped point is what gets saved.
     */
    @Override
    public void onMapClick(LatLng latLng) {

        circle.setCenter(latLng);
        marker.setPosition(latLng);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Enables the my-location layer, builds a high-accuracy request (every 5 s, at most every
        // 1 s) and connects the fused-location client, whose onConnected starts updates.
        // Permission is already held, because requestMap runs only after it.
        map = googleMap;
        map.setMyLocationEnabled(true);
        map.setIndoorEnabled(true);

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000);

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        uiSettings = map.getUiSettings();
        apiClient.connect();

    }

    /**
     * Returning false keeps the map's default marker behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Keeps position in step with a dragged marker.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {

        position = new LatLng(marker.getPosition().latitude,marker.getPosition().longitude);

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    /**
     * Only the save item is handled, and every item also goes on to the superclass. Saving needs a
     * name; without one the field shows an error and the edit card is revealed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.save_edit) {

            AppUtils.hideKeyboard(getActivity());

            if (TextUtils.isEmpty(nameField.getText().toString())) {
                nameField.setError(getString(R.string.error_field_required));

                if (!cardView.isShown()) {

                    // The card is hidden in landscape, so the screen is forced to portrait, whose
                    // branch in onConfigurationChanged or onResume brings the card back.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }  else {
                            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                                    R.anim.slide_up);
                            cardView.startAnimation(animation);
                            cardView.setVisibility(View.VISIBLE);
                        }
                }
            } else {

                    nameField.setError(null);

                    // Posts the pin off the main thread. onPreExecute first collects values from
                    // the views on the main thread. A caught failure in doInBackground cancels the
                    // task, so onCancelled runs instead of onPostExecute.
                    new AsyncTask<Void, Void, Void>() {

                        ProgressDialog progressDialog;
                        JSONObject params = new JSONObject();
                        JSONObject response;

                        {
                            // The initializer runs when the task is constructed, so the dialog
                            // exists for every callback, including onCancelled.
                            progressDialog = new ProgressDialog(getActivity());
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            progressDialog.dismiss();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(),R.string.erroreoper, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        protected void onPreExecute() {

                            super.onPreExecute();
                            progressDialog.setMessage(getString(R.string.progress));
                            progressDialog.show();

                            try {

                                // Coordinates come from the marker rather than the position field,
                                // so map taps, searches and drags are all captured.
                                params.put("lat", marker.getPosition().latitude);
                                params.put("lon", marker.getPosition().longitude);

                                // For metres or feet (positions 0 and 2), a circle under 200 m is
                                // sent as 250 m, so 150 becomes 250. Kilometres and miles send the
                                // radius as it is. Every radius is sent in metres, and m_u records
                                // the unit to show.
                                if (!(unitSpinner.getSelectedItemPosition() == 1 || unitSpinner.getSelectedItemPosition() == 3)) {

                                    params.put("radius", (circle.getRadius() < 200.0) ? 250.0 : circle.getRadius());

                                } else {

                                    params.put("radius", circle.getRadius());
                                }

                                params.put("m_u",unitSpinner.getSelectedItemPosition());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);

                            if (getActivity() == null) {
                                progressDialog.dismiss();
                                return;
                            }


                            // A response with a data object lists pins under pin_data. Each pin
                            // gets a geofence keyed by its id, and the whole list is handed to
                            // GeofenceRegistrar together with the ids.
                            if(response != null) {
                                try {
                                    if (!response.isNull("data")) {
                                        JSONObject responseData = response.getJSONObject("data");
                                        List<String> smartPINIds = new ArrayList<>();
                                        List<Geofence> geofenceList = new ArrayList<>();
                                        JSONArray jsonArray = responseData.getJSONArray("pin_data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject pin = jsonArray.getJSONObject(i);
                                            smartPINIds.add(pin.get("id") + "");
                                            geofenceList.add(new GeofenceBuilder(String.valueOf(pin.get("id")), pin.getDouble("lat"), pin.getDouble("lon"), (float) pin.getDouble("radius")).build());
                                        }
                                        new GeofenceRegistrar(getActivity(), geofenceList, smartPINIds);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Navigation depends on how the screen was opened. With arguments, an
                            // existing pin returns to the previous screen, and a new one finishes
                            // the activity with the response JSON as the data extra. Without
                            // arguments the screen is one step in a setup sequence.
                            if (getArguments() != null) {

                                if(!getArguments().getBoolean("new"))
                                    getFragmentManager().popBackStackImmediate();
                                else {

                                    try {
                                        MapFragment f = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
                                        if (f != null)
                                            getFragmentManager().beginTransaction().remove(f).commit();
                                    }catch (Exception ignored){}

                                    Intent i = new Intent();
                                    i.putExtra("data",response.toString());
                                    getActivity().setResult(Activity.RESULT_OK,i);
                                    getActivity().finish();
                                }

                            } else {

                                SharedPreferences preferences = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);

                                // indice is the current step in TabFragments. While a next
                                // fragment exists, it replaces this one and the index is bumped.
                                // With three fragments, index 0 or 1 advances, while index 2
                                // completes setup and opens Main_mybees.
                                if (preferences.getInt("indice", 0) < (TabFragments.getFragments().length - 1)) {

                                    getFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.animator.card_flip_left_in_obj, R.animator.card_flip_left_out_obj)
                                            .replace(R.id.frame, TabFragments.getFragments()[preferences.getInt("indice", 0) + 1])
                                            .commit();
                                    preferences
                                            .edit()
                                            .putInt("indice", preferences.getInt("indice", 0) + 1)
                                            .commit();

                                } else {
                                    preferences.edit()
                                            .putBoolean("configurazione_completata", true)
                                            .commit();
                                    Intent startapp = new Intent(getActivity(), Main_mybees.class);
                                    startActivity(startapp);
                                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    getActivity().finish();
                                }

                            }

                            // Dismissed only after navigation; the early return above dismisses it
                            // when the activity is already gone.
                            progressDialog.dismiss();

                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            try {

                                ApiClient client = new ApiClient(getActivity());

                                if (getArguments()==null)
                                    client.saveSmartBeeType11(0, nameField.getText().toString(), this.params, false, null, null);
                                else{
                                    JSONArray jsonArray = null;

                                    if (getArguments().getString("sensor_type") != null)
                                        jsonArray = new JSONArray(getArguments().getString("sensor_type"));

                                    if (getArguments().getString("id") == null)
                                        response = client.saveSmartBeeType11(0, nameField.getText().toString(), this.params, false, jsonArray, null);
                                    else {
                                        response = client.saveSmartBeeType11(Integer.parseInt(getArguments().getString("id")), nameField.getText().toString(), this.params, true, jsonArray, null);
                                        // After an update, the position service is started if it
                                        // isn't already running and the position_enabled
                                        // preference, true by default, allows it. Android O and
                                        // later need startForegroundService for this start.
                                        if (!AppUtils.isServiceRunning(Service_Position.class, getActivity())) {
                                            if (getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE)
                                                    .getBoolean("position_enabled", true)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    getActivity().startForegroundService(new Intent(getActivity(), Service_Position.class));
                                                } else {
                                                    getActivity().startService(new Intent(getActivity(), Service_Position.class));
                                                }
                                            }
                                        }
                                    }

                                }

                            } catch (IOException | JSONException | TimeoutException | NullPointerException e) {
                                this.cancel(true);
                                e.printStackTrace();
                            }

                            return null;
                        }
                    }.execute();

            }
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Code 2 matches the request from onCreateView. Only a single granted result requests the
        // map, so a denial leaves the screen without one.
        if (requestCode == 2) {

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                requestMap();
        }

    }

    /**
     * Applies the same orientation layout as onConfigurationChanged, so the layout is right
     * whenever the screen is shown or recreated, in either orientation.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            radiusLabel.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_down);
            cardView.startAnimation(animation);
            cardView.setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonedit).setVisibility(View.GONE);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

            if (!cardView.isShown()) {
                radiusLabel.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_up);
                cardView.startAnimation(animation);
                cardView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buttonedit).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Reconnects only when the map is ready and no pin has been placed yet, resuming the search
     * for a first fix that onStop interrupted.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null && marker == null)
            apiClient.connect();
    }

    /**
     * Stops updates and disconnects; the catch covers apiClient still being null before the map is
     * ready.
     */
    @Override
    public void onStop() {

        try {
            if (apiClient.isConnected()) {
                stopLocationUpdates();
            }
            apiClient.disconnect();
        } catch (Exception ignored){}

        super.onStop();

    }


    // Keeps changing the radius while the up or down button is held
    class RepeatTask implements Runnable {

        @Override
        public void run() {

            if(increasingRadius){

                try{increaseRadius();}catch (Exception ignored){}
                handler.postDelayed(new RepeatTask(),0);
            }
            else if (decreasingRadius){

                try{decreaseRadius();}catch (Exception ignored){}
                handler.postDelayed(new RepeatTask(),0);
            }else
                return;
        }

    }

}
