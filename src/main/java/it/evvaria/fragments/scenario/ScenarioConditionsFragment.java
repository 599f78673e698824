/*
 * Lets the user build and edit the condition list of a custom scenario and choose whether all
 * conditions or any one must hold. It mirrors the action page: dataList rows shown by
 * ActionAdapter through customAction are kept aligned by index with the static conditionsJson.
 * Request code 1 adds through Add_Condition_Activity, and request code 2 edits or deletes through
 * Edit_Custom_Activity. A spinner picks the operator; getOperator2 turns it into "and" or "or",
 * and its text is copied into ScenarioSummary.operatorLabel. On first creation the "conditions"
 * argument supplies the rows, icons and operator, and afterwards the saved bundle supplies the
 * rows.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import it.evvaria.activity.R;
import it.evvaria.activity.scenariocustom.ActionAdapter;
import it.evvaria.activity.scenariocustom.Add_Action_Activity;
import it.evvaria.activity.scenariocustom.Add_Condition_Activity;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link ScenarioConditionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScenarioConditionsFragment extends Fragment {



    private Add_Action_Activity.ItemSelectListener actionListener;
    private ActionAdapter adapter;
    Custom_Action customAction;
    List<Custom_Action.Data> dataList;
    TextView titleLabel;
    TextView hintLabel;
    TextView contentLabel;
    /**
     * Set only from the "conditions" argument.
     */
    public Scenario_Dash.CustomLogic logic;

    RelativeLayout headerLayout;

    /**
     * The selected row and its index, used when the edit screen returns with request code 2.
     */
    Custom_Action.Data selectedData;
    int position;
    Spinner spinner;
    /**
     * Static, shared by all instances; set true by any add, edit or remove and never cleared here.
     */
    public static boolean changed = false ;
    /**
     * Static; entry i is the JSON of dataList row i.
     */
    public static JSONArray conditionsJson;

    public ScenarioConditionsFragment() {
        // Required empty public constructor
    }

    public static ScenarioConditionsFragment newInstance() {
        return new ScenarioConditionsFragment();
    }

    /**
     * Position 0 is the "all conditions" entry, so it maps to "and"; any other position maps to
     * "or".
     */
    public String getOperator2(){
        if (spinner.getSelectedItemPosition()==0){
            return "and";
        }else {
            return "or";
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the add-condition screen; its result adds a row and stores the
        // condition's JSON text from data_condition as a string element.
        if (requestCode==1){
               if (resultCode== Activity.RESULT_OK){
                   changed = true;
                   Custom_Action.Data data_ = (Custom_Action.Data) data.getSerializableExtra("data");
                   dataList.add(data_);
                   customAction.setData(dataList);
                   adapter.notifyItemInserted(dataList.size() - 1);
                   conditionsJson.put(data.getStringExtra("data_condition"));


                   hintLabel.setVisibility(View.GONE);
                   titleLabel.setVisibility(View.GONE);
                   contentLabel.setVisibility(View.VISIBLE);
                   headerLayout.setVisibility(View.VISIBLE);

               }
        }
        if (requestCode==2){
                if (resultCode== Activity.RESULT_OK){
                    changed = true;
                    try {
                        // Example: editing row 2 with id 5 stores {"id":5,"values":[...]} at index
                        // 2, replacing the old entry, while the display row stays unchanged.
                        JSONArray json  = new JSONArray(data.getStringExtra("data"));
                        JSONObject entry  = new JSONObject();
                        entry.put("id",selectedData.getScenarioIFDO_id());
                        entry.put("values",json);
                        conditionsJson.put(position,entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }

        if (requestCode==2){
            // Result code 2 means delete: the index is removed from dataList, the adapter data and
            // conditionsJson, and the adapter is told afterwards.
            if (resultCode== 2){
                changed = true;
                dataList.remove(position);
                customAction.setData(dataList);
                conditionsJson.remove(position);
                adapter.notifyItemRemoved(position);
                // The empty-state hint comes back once no condition remains.
                if (conditionsJson.length()<=0){
                    hintLabel.setVisibility(View.VISIBLE);
                    titleLabel.setVisibility(View.VISIBLE);
                    contentLabel.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle b) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_condition, container, false);
        // Starts empty on every view creation. The saved state or the "conditions" argument below
        // refills it.
        conditionsJson = new JSONArray();
        customAction = new Custom_Action();
        // b is the saved-state bundle. dataList and conditionsJson come back from its "dataPages"
        // and "conditionsJson" entries, which onSaveInstanceState writes.
        if (b!=null){
            dataList = (List<Custom_Action.Data>) b.getSerializable("dataPages");
            try {
                conditionsJson = new JSONArray(b.getString("conditionsJson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            dataList =  new ArrayList<>();
        }
        titleLabel = (TextView) view.findViewById(R.id.textView38);
        hintLabel = (TextView) view.findViewById(R.id.textView39);
        contentLabel = (TextView) view.findViewById(R.id.textView28);
        headerLayout = (RelativeLayout) view.findViewById(R.id.relativeLayouthead);
        actionListener = new Add_Action_Activity.ItemSelectListener() {
            @Override
            public void onItemSelected(Object item, int index) {

                position = index;
                selectedData = (Custom_Action.Data) item;
                Intent intent  = new Intent(getActivity(), Edit_Custom_Activity.class);
                ParserScenario parserScenario = new ParserScenario();
                ParserScenario.Configscenarioprot configscenarioprot = parserScenario.new Configscenarioprot();
                configscenarioprot.setId(selectedData.getScenarioIFDO_id()+"");
                intent.putExtra("scenarioPrototypessingle",configscenarioprot);

                try {
                    // Re-parsing toString accepts both a string entry from the add screen and a
                    // JSONObject entry from the arguments or an edit; without a "values" key, the
                    // form opens without popolateform.
                    JSONObject json  = new JSONObject(conditionsJson.get(index).toString());
                    intent.putExtra("popolateform", json.get("values").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("title",selectedData.getName());
                intent.putExtra("id",selectedData.getScenarioIFDO_id()+"");
                // Request code 2 marks the edit screen for onActivityResult.
                startActivityForResult(intent,2);

            }
        };
        spinner = (Spinner) view.findViewById(R.id.spinner5);
        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // The order matters: position 0 means all conditions and position 1 means any one, as
        // getOperator2 and the setSelection(1) below assume.
        categories.add("Quando tutte le Condizioni sono verificate");
        categories.add("Almeno una delle Condizioni è verificata");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies the chosen sentence to ScenarioSummary.operatorLabel, so that label shows
                // the same choice.
                ScenarioSummary.operatorLabel.setText(spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // Set the adapter
        Context context = view.getContext();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        // Row selections go to actionListener, which opens the edit screen.
        adapter = new ActionAdapter(customAction,actionListener);
        recyclerView.setAdapter(adapter);
        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 marks the add screen for onActivityResult.
                startActivityForResult(new Intent(getActivity(), Add_Condition_Activity.class),1);
            }
        });

        // The arguments fill the page only on its first creation; afterwards the saved rows do.
        if (b == null && getArguments()!=null){
            if (getArguments().getSerializable("conditions")!=null){

                logic = (Scenario_Dash.CustomLogic) getArguments().getSerializable("conditions");

                if (logic.getConditions().size()>=0){
                    try {
                        // Only the first condition's operator sets the spinner: "OR" in any case
                        // selects position 1, so getOperator2 returns "or". With no conditions
                        // get(0) throws, and a null operator also throws; the empty catch then
                        // leaves position 0, "and".
                        Scenario_Dash.Condition condition = logic.getConditions().get(0);
                        if (condition.getOperator().equalsIgnoreCase("or")){
                            spinner.setSelection(1);
                        }
                    }catch (Exception e){}
                }

                // Each condition becomes a display row with name, id and icon, in list order, so
                // row i matches conditionsJson entry i.
                List<Scenario_Dash.Condition> conditions = logic.getConditions();

                for (Scenario_Dash.Condition condition : conditions){
                    Custom_Action custom_action = new Custom_Action();
                    Custom_Action.Data data = custom_action.new Data();
                    data.setName(condition.getName());
                    data.setScenarioIFDO_id(condition.getId());
                    data.setIcon(condition.getIcon());

                    dataList.add(data);
                }
                // Gson serializes the condition objects, and the text is re-parsed as an org.json
                // array, replacing the empty one made at the top of this method.
                JsonArray jsonTree = new GsonBuilder().create().toJsonTree(conditions).getAsJsonArray();
                try {
                    conditionsJson = new JSONArray(jsonTree.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customAction.setData(dataList);
                // Unlike the action page, the header only appears when the argument held
                // conditions; an empty list keeps the hint.
                if (conditionsJson.length() >0){
                    headerLayout.setVisibility(View.VISIBLE);
                    hintLabel.setVisibility(View.GONE);
                    titleLabel.setVisibility(View.GONE);
                    contentLabel.setVisibility(View.VISIBLE);
                }

                // All rows arrived at once, so the whole list is refreshed.
                adapter.notifyDataSetChanged();


            }
        } else if (b != null && conditionsJson.length() > 0) {
            // customAction is new on each view creation, so the restored rows are handed to it
            // again.
            customAction.setData(dataList);
            headerLayout.setVisibility(View.VISIBLE);
            hintLabel.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            contentLabel.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The rows and the JSON go into the bundle, the JSON as text that onCreateView parses
        // back.
        outState.putSerializable("dataPages", (Serializable) dataList);
        outState.putString("conditionsJson", conditionsJson.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Sets the host activity's action bar title whenever this page becomes visible; the
            // host must be an AppCompatActivity.
            activity.getSupportActionBar().setTitle("Condizioni");
        }
    }


}
