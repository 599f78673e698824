/*
 * Shows one scenario's summary (name, condition icons, chosen icon, notification badge and an
 * enabled switch) and lets the user change the icon, rename it, toggle it or jump to other tabs.
 * onCreateView reads a Scenario_Dash.Data from the "data" argument; when it is present, the views
 * are filled and later switch changes go through saveEnabled, which posts play/pause to ApiClient
 * on an AsyncTask and usually finishes the activity with RESULT_OK. When it is absent, the
 * scenario counts as new, so the notification row is hidden and the switch sends nothing. The icon
 * picker stores the confirmed icon's resource name in iconName for getIconName, while static
 * nameView, nameEdited and summaryView hold this fragment's views and rename state for code
 * outside it.
 */
package it.evvaria.fragments.scenario;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import it.evvaria.activity.Create_Custom_Activity;
import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Scenario_Dash;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioCustomFragment extends Fragment {

  /**
   * Reassigned on every onCreateView; the rename dialog writes the confirmed text into it.
   */
  public static TextView nameView;
  /**
   * Reset to false on each onCreateView and set to true only when the rename dialog is confirmed.
   */
  public static boolean nameEdited;
  public static TextView summaryView;
  LinearLayout iconLayout;
  /**
   * Non-null only when the arguments carry "data"; null means a new scenario, and the switch
   * listener then skips saveEnabled.
   */
  Scenario_Dash.Data scenario;
  /**
   * Null until the icon picker's OK button is pressed.
   */
  String iconName;
  /**
   * Grid position last tapped; as a field it starts at 0 and keeps its value between picker
   * openings.
   */
  int selectedIcon;

  /**
   * Returns the icon's resource name, such as "scenari_icona_date", not its drawable id.
   */
  public String getIconName() {
    return iconName;
  }

  /**
   * Six entries in three columns give two grid rows; a tap only records the position, and the
   * screen views and iconName change only when OK is pressed.
   */
  private void showIconPicker() {
    // get a GridView
    final GridView modeList = new GridView(getActivity());
    modeList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    //customize the list...
    List<Map<String, Object>> iconModes = new ArrayList<Map<String, Object>>(){{
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_weather);
        put("name", "scenari_icona_weather");
        put("type", "Meteo");
      }});
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_consumo_casetta);
        put("name", "scenari_icona_consumo_casetta");
        put("type", "Consumi");
      }});
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_date);
        put("name", "scenari_icona_date");
        put("type", "Timer");
      }});
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_facebook);
        put("name", "scenari_icona_facebook");
        put("type", "Facebook");
      }});
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_smartpin);
        put("name", "scenari_icona_smartpin");
        put("type", "Posizione");
      }});
      add(new HashMap<String, Object>() {{
        put("icon", R.drawable.p_scenari_icona_termometro);
        put("name", "scenari_icona_termometro");
        put("type", "Temperatura");
      }});
    }};

    //set an adapter to fill the data from the list
    SimpleAdapter adapter = new SimpleAdapter(getActivity(),iconModes, R.layout.gride_select_image_scenario,
        new String[] {"icon"},
        new int[] { R.id.imageView12}){

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter binds only the "icon" key to imageView12, so each recycled or new cell is
        // tinted black here after binding.
        View v = super.getView(position, convertView, parent);
        ImageView iv = (ImageView) v.findViewById(R.id.imageView12);
        iv.setColorFilter(Color.BLACK);
        return v;
      }
    };

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
    //set the adpter
    modeList.setAdapter(adapter);
    modeList.setNumColumns(3);
    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIcon = position;
      }
    });
    builder.setView(modeList);
    builder.setTitle("Scegli icona").setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface di, int i) {
        //just close
      }
    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface di, int i) {
        // get selected item
        if (selectedIcon >= 0) {
          ((ImageView) getActivity().findViewById(R.id.imageView13)).setColorFilter(Color.BLACK);
          ((ImageView) getActivity().findViewById(R.id.imageView13)).setImageResource((int) iconModes.get(selectedIcon).get("icon"));
          ((TextView) getActivity().findViewById(R.id.textView30)).setText((String) iconModes.get(selectedIcon).get("type"));
          // Reached only from OK, so cancelling the dialog leaves the previous iconName and
          // displayed icon untouched.
          iconName = (String)iconModes.get(selectedIcon).get("name");
        }
         }
    });

    //show the dialog
    builder.show();
  }

  /**
   * Sends "1" for enabled and "0" for disabled with the scenario id; it needs scenario to be
   * non-null, which the switch listener checks first.
   */
  void saveEnabled(final boolean enabled) {
      AsyncTask<Boolean, Void, Void> asyncTask = new AsyncTask<Boolean, Void, Void>() {

        private ProgressDialog progressDialog;
        private String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.show();
        }

        // Called only through doInBackground; every caught exception calls cancel(true), so
        // AsyncTask runs onCancelled instead of onPostExecute, dismissing the progress dialog and
        // showing the erroreoper toast.
        protected Void doInBackgroundSave(Boolean... params) {
            try {
                ApiClient mClient = new ApiClient(getActivity());
                if (!params[0]) {
                  result = mClient.playPauseScenario(String.valueOf(scenario.getId()), "0");
                } else result = mClient.playPauseScenario(String.valueOf(scenario.getId()), "1");

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                cancel(true);

            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);

            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);

            } catch (NullPointerException e) {
                cancel(true);
                e.printStackTrace();

            } catch (TimeoutException e) {
                cancel(true);
                e.printStackTrace();
            }
            return null;

        }

        // Reached only via onPostExecute, so the super call below runs the base post-execute step.
        // A status of -5 shows the server's "error" text, where OK finishes the activity and
        // cancel keeps it open; any other status or a null result finishes with RESULT_OK, while
        // unparsable JSON only prints the trace.
        protected void handleResult(Void response) {
            super.onPostExecute(response);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    int status = jsonResult.getInt("status");
                    if (status == -5) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                        builder.setTitle(getString(R.string.title_dialogform));
                        builder.setMessage(jsonResult.getString("error"));

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                            }
                        });

                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    } else
                    {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                      }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
              getActivity().setResult(Activity.RESULT_OK);
              getActivity().finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(Boolean... booleans) {
            return doInBackgroundSave(booleans);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }

    };

    // The flag arrives in doInBackgroundSave as params[0].
    asyncTask.execute(enabled);
}


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Reset here so a recreated view does not report a rename made on an earlier one.
    nameEdited = false;
    View rootView = inflater.inflate(R.layout.home_scenario_custom, container, false);
    nameView = (TextView) rootView.findViewById(R.id.textView32);
    final SwitchCompat enabledSwitch = (SwitchCompat) rootView.findViewById(R.id.switch3);
    iconLayout = (LinearLayout)rootView.findViewById(R.id.layout_icon_cond);

    if (getArguments() != null && getArguments().getSerializable("data") != null) {
        Scenario_Dash.Data s = (Scenario_Dash.Data) getArguments().getSerializable("data");
        scenario = s;
        nameView.setText(s.getName());
      try {
        // Each condition adds a 50x50 pixel icon to iconLayout. Any exception in this block, such
        // as substring on a name shorter than four characters, ends the rest of the icon setup,
        // while the badge and switch below still run.
        for (Scenario_Dash.Condition cond : s.getCustomLogic().getConditions()) {
          // get image icon
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50,50);

          ImageView iv = new ImageView(getActivity());
          iv.setLayoutParams(lp);
          // Cuts the last four characters and maps dashes to underscores, so
          // "scenari-icona-date.png" gives "scenari_icona_date" for the getIdentifier lookup.
          String baseName = cond.getIcon().substring(0, (cond.getIcon().length() - 4));
          String newName = baseName.replace("-", "_");
          iv.setImageResource(this.getResources().getIdentifier(newName, "drawable", getActivity().getPackageName()));
          iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.black));
          iconLayout.addView(iv);
        }
        String baseName = null;
        String newName = null;
        if (s.getCustomLogic().getIcon() != null) {
          baseName = s.getCustomLogic().getIcon().substring(0, (s.getCustomLogic().getIcon().length() - 4));
          newName = baseName.replace("-", "_");
          ((ImageView) rootView.findViewById(R.id.imageView13)).setColorFilter(Color.BLACK);
          ((ImageView) rootView.findViewById(R.id.imageView13)).setImageResource(this.getResources().getIdentifier(newName, "drawable", getActivity().getPackageName()));
        }
      } catch (Exception e)
      {
      }

        // The badge only appears for a positive count; zero leaves it in its layout state.
        if ( (s.getNotifyCount() > 0)) {
          ((TextView) rootView.findViewById(R.id.textView35)).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.textView35)).setText(s.getNotifyCount()+"");
      }
        // Set before the listener is attached below, so loading the saved state does not trigger
        // saveEnabled.
        enabledSwitch.setChecked(s.isEnabled());
      } else{
        rootView.findViewById(R.id.relativeLayout5).setVisibility(View.GONE);
      }

    android.support.v7.app.ActionBar actionBar;
    if (scenario!= null) {
      actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();//supportActionBar

      actionBar.setSubtitle(scenario.getName());

    } else {
      actionBar =  ((AppCompatActivity) getActivity()).getSupportActionBar();//supportActionBar

      actionBar.setSubtitle("Nuovo scenario");
    }

    // A "type" argument hides both the action row and the notification row, whatever "data" held.
    if ( (getArguments() != null) &&  (getArguments().getString("type") != null)) {
      rootView.findViewById(R.id.action).setVisibility(View.GONE);
      rootView.findViewById(R.id.relativeLayout5).setVisibility(View.GONE);
    }


    // Runs after the "data" branch, so a "name" argument overrides the scenario's stored name.
    if ( (getArguments() != null) &&  (getArguments().getString("name") != null)) {
      nameView.setText(getArguments().getString("name"));
    }

    // set the listener for switch
    enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (scenario != null) saveEnabled(isChecked);
      }
    });

    rootView.findViewById(R.id.icons).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showIconPicker();
      }
    });

    // Tapping the row flips the switch, which goes through the same listener and so saves when a
    // scenario is loaded.
    rootView.findViewById(R.id.relativeLayout4).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        enabledSwitch.setChecked( (enabledSwitch.isChecked()) ? false : true );
      }
    });
    // The condition, action and notification rows select tabs 1, 2 and 3 of
    // Create_Custom_Activity's static tabLayout.
    rootView.findViewById(R.id.cond).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Create_Custom_Activity activity = (Create_Custom_Activity) getActivity();
        Create_Custom_Activity.tabLayout.getTabAt(1).select();
      }
    });

    rootView.findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Create_Custom_Activity activity = (Create_Custom_Activity) getActivity();
        Create_Custom_Activity.tabLayout.getTabAt(2).select();
      }
    });

    rootView.findViewById(R.id.relativeLayout5).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((TextView)v.findViewById(R.id.textView35)).setVisibility(View.GONE);
        Create_Custom_Activity activity = (Create_Custom_Activity) getActivity();
        Create_Custom_Activity.tabLayout.getTabAt(3).select();

      }
    });

    //Summary...
    summaryView = (TextView)rootView.findViewById(R.id.textView42);

    // edit the scenario name
    rootView.findViewById(R.id.linearLayout3).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final android.support.v7.app.AlertDialog.Builder editNameDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        editNameDialogBuilder.setTitle(ScenarioCustomFragment.this.getString(R.string.edit));

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout, null);
        final EditText text = (EditText)dialogView.findViewById(R.id.editText1);
        text.setText(nameView.getText().toString());
        editNameDialogBuilder.setView(dialogView);

        editNameDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The name is updated only in nameView and flagged through nameEdited; nothing in this
            // file sends it to ApiClient.
            nameEdited = true;
            nameView.setText(text.getText().toString());
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

              protected Void doInBackgroundSave(Void... params) {
                return null;

              }


              protected void handleResult(final Void s) {
                super.onPostExecute(s);
              }



              @Override
              protected Void doInBackground(Void... params) {
                return doInBackgroundSave(params);
              }

              @Override
              protected void onCancelled() {
                super.onCancelled();
                Toast.makeText(getActivity(), R.string.neterror, Toast.LENGTH_LONG).show();
              }

              @Override
              protected void onPostExecute(Void result) {
                handleResult(result);
              }

            };

            asyncTask.execute();
          }
        });

        editNameDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });

        editNameDialogBuilder.create().show();

      }
    });

    return rootView;
  }

  /**
   * Can be called before the fragment is attached, hence the getActivity() check before the title
   * is set.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && getActivity() != null) {
      android.support.v7.app.ActionBar actionBar =  ((AppCompatActivity) getActivity()).getSupportActionBar();//supportActionBar
      actionBar.setTitle("Home");
    }
  }

}
