/*
 * Lets the user build and edit the action list of a custom scenario. Two stores are kept aligned
 * by index: dataList, the name and id rows that ActionAdapter shows through customAction, and the
 * static actionsJson, which holds one JSON entry per action. The floating button starts
 * Add_Action_Activity with request code 1, and its result appends to both stores. When the adapter
 * reports a selected row, position and selectedData are stored and Edit_Custom_Activity starts
 * with request code 2; its result replaces that JSON entry or removes the row. On first creation
 * the rows come from the "actions" argument, and afterwards from the saved bundle, while the hint
 * labels show for an empty list and the header otherwise.
 */
package it.evvaria.fragments.scenario;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import it.evvaria.activity.R;
import it.evvaria.activity.scenariocustom.ActionAdapter;
import it.evvaria.activity.scenariocustom.Add_Action_Activity;
import it.evvaria.activity.scenariocustom.Edit_Custom_Activity;
import it.evvaria.model.Custom_Action;
import it.evvaria.model.ParserScenario;
import it.evvaria.model.Scenario_Dash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class ScenarioActionsFragment  extends Fragment {

    /**
     * Argument key read into columnCount in onCreate; the list itself is laid out by a
     * LinearLayoutManager.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int columnCount = 1;

    private Add_Action_Activity.ItemSelectListener actionListener;
    private ActionAdapter adapter;
    Custom_Action customAction;
    List<Custom_Action.Data> dataList;
    TextView titleLabel;
    TextView hintLabel;
    TextView contentLabel;

    RelativeLayout headerLayout;

    /**
     * Set only from the "actions" argument; its exec flag sets the switch.
     */
    public Scenario_Dash.CustomLogic logic;
    SwitchCompat switchCompat;
    /**
     * The row last selected and its index. onActivityResult uses both for request code 2, and they
     * are saved in the bundle so an edit returning after recreation still reaches the same row.
     */
    Custom_Action.Data selectedData;
    int position;
    /**
     * Static, so shared by all instances and readable without one; set true by any add, edit or
     * remove and never cleared in this class.
     */
    public static boolean changed = false ;
    /**
     * Static, so one array serves all instances; entry i belongs to dataList row i, and adds and
     * removes change the same index in both.
     */
    public static JSONArray actionsJson;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScenarioActionsFragment() {
    }

    public static ScenarioActionsFragment newInstance() {
        return new ScenarioActionsFragment();
    }

    /**
     * Reads the switch, so it works only after onCreateView has assigned switchCompat.
     */
    public  boolean isExecEnabled(){
        return switchCompat.isChecked();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the add screen.
        if (requestCode==1){
               if (resultCode== Activity.RESULT_OK){
                   changed = true;
                   Custom_Action.Data data_ = (Custom_Action.Data) data.getSerializableExtra("data");
                   dataList.add(data_);
                   customAction.setData(dataList);
                   adapter.notifyItemInserted(dataList.size() - 1);
                   // The new action arrives as JSON text and is stored as a string element;
                   // onItemSelected parses entries back through toString, so both string and
                   // object entries work.
                   actionsJson.put(data.getStringExtra("data_action"));

                   hintLabel.setVisibility(View.GONE);
                   titleLabel.setVisibility(View.GONE);
                   contentLabel.setVisibility(View.VISIBLE);
                   headerLayout.setVisibility(View.VISIBLE);

               }
        }
        // Example: editing row 1 with id 7 and data "[...]" sets actionsJson[1] to
        // {"id":7,"values":[...]}. dataList is left as is because the name and id do not change.
        if (requestCode==2){
                if (resultCode== Activity.RESULT_OK){
                   changed = true;
                    try {
                        JSONArray json  = new JSONArray(data.getStringExtra("data"));
                        JSONObject entry  = new JSONObject();
                        entry.put("id",selectedData.getScenarioIFDO_id());
                        entry.put("values",json);
                        actionsJson.put(position,entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
        if (requestCode==2){
            // Result code 2 from the edit screen means delete: the same index leaves dataList, the
            // adapter data and actionsJson, and only then is the adapter told of the removal.
            if (resultCode== 2){
                changed = true;
                dataList.remove(position);
                customAction.setData(dataList);
                actionsJson.remove(position);
                adapter.notifyItemRemoved(position);
                // Once the last row is gone, the empty-state hint returns in place of the header.
                if (actionsJson.length()<=0){
                    hintLabel.setVisibility(View.VISIBLE);
                    titleLabel.setVisibility(View.VISIBLE);
                    contentLabel.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle b) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        // Each view creation starts from a new Custom_Action and an empty actionsJson. The saved
        // state or the "actions" argument below refills the array.
        customAction = new Custom_Action();
        actionsJson = new JSONArray();
        titleLabel = (TextView) view.findViewById(R.id.textView40);
        hintLabel = (TextView) view.findViewById(R.id.textView41);
        contentLabel = (TextView) view.findViewById(R.id.textView28);
        headerLayout = (RelativeLayout) view.findViewById(R.id.relativeLayouthead);
        // b is the saved-state bundle. dataList and actionsJson come back from "dataPages" and
        // "actionsJson", which onSaveInstanceState writes.
        if (b!=null){
            dataList = (List<Custom_Action.Data>) b.getSerializable("dataPages");
            // A missing key gives 0.
            position = b.getInt("position");
            selectedData = (Custom_Action.Data) b.getSerializable("selectedData");
            try {
                actionsJson = new JSONArray(b.getString("actionsJson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            dataList =  new ArrayList<>();
        }

        switchCompat = (SwitchCompat) view.findViewById(R.id.switch2);
        actionListener = new Add_Action_Activity.ItemSelectListener() {
            @Override
            public void onItemSelected(Object item, int index) {

                position = index;
                selectedData = (Custom_Action.Data) item;
                Intent intent  = new Intent(getActivity(), Edit_Custom_Activity.class);
                ParserScenario parserScenario = new ParserScenario();
                // Configscenarioprot is an inner class, so it is built through a ParserScenario
                // instance; only its id is set.
                ParserScenario.Configscenarioprot configscenarioprot = parserScenario.new Configscenarioprot();
                configscenarioprot.setId(selectedData.getScenarioIFDO_id()+"");
                intent.putExtra("scenarioPrototypessingle",configscenarioprot);

                try {
                    // Re-parsing toString handles both kinds of entry: a JSON string from the add
                    // screen and a JSONObject from the arguments or an edit. If "values" is
                    // missing, the JSONException is caught and the form opens without
                    // popolateform.
                    JSONObject json  = new JSONObject(actionsJson.get(index).toString());
                    intent.putExtra("popolateform", json.get("values").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("title",selectedData.getName());
                intent.putExtra("id",selectedData.getScenarioIFDO_id()+"");
                startActivityForResult(intent,2);

            }
        };

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Row selections reach actionListener, which opens the edit screen.
        adapter = new ActionAdapter(customAction,actionListener);
        recyclerView.setAdapter(adapter);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), Add_Action_Activity.class),1);
            }
        });

        // Each action becomes a Data row with its name and id. The same action list is then
        // serialized so actionsJson keeps the actions in the same order.
        // The arguments fill the page only on its first creation; afterwards the saved rows do.
        if (b == null && getArguments()!=null){
            if (getArguments().getSerializable("actions")!=null){

                logic = (Scenario_Dash.CustomLogic) getArguments().getSerializable("actions");

                List<Scenario_Dash.Action> actions = logic.getActions();

                for (Scenario_Dash.Action action : actions){
                    Custom_Action custom_action = new Custom_Action();
                    Custom_Action.Data data = custom_action.new Data();
                    data.setName(action.getName());
                    data.setScenarioIFDO_id(action.getId());

                    dataList.add(data);
                }
                // Gson turns the action objects into a JSON tree, which is passed on as text
                // because org.json cannot take Gson types. This replaces the empty array made at
                // the start of this method.
                JsonArray jsonTree = new GsonBuilder().create().toJsonTree(actions).getAsJsonArray();
                try {
                    actionsJson = new JSONArray(jsonTree.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customAction.setData(dataList);

                hintLabel.setVisibility(View.GONE);
                titleLabel.setVisibility(View.GONE);
                contentLabel.setVisibility(View.VISIBLE);
                headerLayout.setVisibility(View.VISIBLE);
                // The switch starts from the logic's stored exec flag.
                switchCompat.setChecked(logic.isExec_conf());
                // Many rows were added at once, so the whole list is refreshed.
                adapter.notifyDataSetChanged();


            }
        } else if (b != null && actionsJson.length() > 0) {
            // customAction is new on each view creation, so the restored rows are handed to it
            // again; an empty restored list keeps the hint visible.
            customAction.setData(dataList);
            hintLabel.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            contentLabel.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the fragment's listener reference once it leaves its activity.
        actionListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("dataPages", (Serializable) dataList);
        // Saved as text, which onCreateView parses back.
        outState.putString("actionsJson", actionsJson.toString());
        outState.putInt("position", position);
        outState.putSerializable("selectedData", selectedData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Casts the host to AppCompatActivity and sets its action bar title whenever this page
            // becomes visible.
            activity.getSupportActionBar().setTitle("Azioni");
        }
    }


}
