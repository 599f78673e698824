/*
 * Lists the bees that arrive by local broadcast and opens a details screen for the tapped one.
 * BeeDataReceiver appends each new bee to three parallel lists: beeSerials for de-duplication,
 * beeMaps as the SimpleAdapter's backing rows, and bees with the full data. Row N on screen is
 * therefore index N in all three lists. A tap stores the position and starts
 * Details_Smart_Bee_Activity with request 180, and onActivityResult writes the returned bee back
 * into that same slot. The receiver is registered in onCreateView and removed in onDestroy.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.activity.Main_mybees;
import it.evvaria.activity.R;
import it.evvaria.activity.smartbee.Details_Smart_Bee_Activity;
import it.evvaria.model.SmartBee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeesLinkedFragment extends Fragment {

  RelativeLayout loader;
  List<String> beeSerials;
  List<Map<String, Object>> beeMaps;
  SimpleAdapter adapter;
  List<SmartBee.Data> bees;
  BeeDataReceiver receiver;
  int index = 0;
  /**
   * 100000 marks that no row has been tapped yet, and onActivityResult ignores results while it
   * holds this value.
   */
  int selectedIndex = 100000;

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 180) {

      Activity activity = getActivity();
      if (resultCode == activity.RESULT_OK && selectedIndex != 100000) {

        SmartBee.Data bee = (SmartBee.Data) data.getSerializableExtra("smartbee");
        Log.d("ritorno ", "in result beedata" + bee.getName());
        // Both bees and the row map are updated so the parallel lists stay in step. The map entry
        // is what the SimpleAdapter shows after notifyDataSetChanged.
        bees.set(selectedIndex, bee);
        beeMaps.get(selectedIndex).put("name", bee.getName());
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


    // The menu is shown unless the arguments carry "menu" = false. getArguments() is dereferenced
    // directly, so arguments must be set.
    if (getArguments().getBoolean("menu", true)) {

      inflater.inflate(R.menu.configuration_, menu);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.view_new_bees_linked_fragment, container, false);
    setHasOptionsMenu(true);
    bees = new ArrayList<>();
    beeSerials = new ArrayList<>();


    ListView listaBees = (ListView) rootView.findViewById(R.id.listView_lista_bees);


    beeMaps = new ArrayList<>();
    loader = (RelativeLayout) rootView.findViewById(R.id.loader);
    // The loader stays visible until the first bee is received, when BeeDataReceiver hides it.
    loader.setVisibility(View.VISIBLE);

    adapter = new SimpleAdapter(getActivity(), beeMaps, android.R.layout.simple_list_item_1,
        new String[] {"name"}, new int[] {android.R.id.text1}) {
      @Override public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position, convertView, parent);

        TextView label = ((TextView) row.findViewById(android.R.id.text1));
        label.setTextSize(15);
        // The size and colour are reapplied on every getView call because recycled rows come back
        // through super.getView.
        label.setTextColor(getResources().getColor(R.color.bludone));

        return row;
      }
    };

    listaBees.setAdapter(adapter);


    listaBees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        Log.d("mybees.", "" + bees.size() + "  " + position);
        selectedIndex = position;
        Intent intent = new Intent(getActivity(), Details_Smart_Bee_Activity.class);
        // The bee travels as a Serializable extra, and the details screen returns its edited
        // version in the "smartbee" result extra.
        intent.putExtra("smartbee", bees.get(position));
        intent.putExtra("type", bees.get(position).getProductID());
        startActivityForResult(intent, 180);
      }
    });


    // register the receiver
    receiver = new BeeDataReceiver();

    IntentFilter filter = new IntentFilter("UPD_List_Bess_Connected");

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        receiver, filter);

    return rootView;
  }

  @Override public void onDestroy() {
    super.onDestroy();

    try {

      // Any error while unregistering is swallowed so teardown continues.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    } catch (Exception e) {
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    if (id == R.id.skip) {


      SharedPreferences prefs = getActivity().getSharedPreferences("EVVARIA", Context.MODE_PRIVATE);
      // Setup is marked done and index 2 is stored before Main_mybees opens. Finishing the host
      // activity removes this setup screen from the back stack.
      prefs.edit().putBoolean("configurazione_completata", true).commit();
      prefs.edit().putInt("indice", 2).commit();
      startActivity(new Intent(getActivity(), Main_mybees.class));
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      getActivity().finish();
    }

    return false;
  }

  /**
   * BroadcastReceiver che riceve le bee connesse e aggiorna la lista
   */
  class BeeDataReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {

      final SmartBee smartBee = (SmartBee) intent.getSerializableExtra("msg");

      if (smartBee != null) {

        // Only the first element of getData() is used, and a serial already listed is ignored. For
        // example, serials A, B, A arriving in turn yield two rows.
        if (!beeSerials.contains(smartBee.getData()[0].getSerial())) {

          beeSerials.add(smartBee.getData()[0].getSerial());

          beeMaps.add(new HashMap<String, Object>() {{
            put("name", smartBee.getData()[0].getName());
          }});
          // keep bees aligned with the rows shown in the list
          bees.add(smartBee.getData()[0]);
          loader.setVisibility(View.GONE);
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
