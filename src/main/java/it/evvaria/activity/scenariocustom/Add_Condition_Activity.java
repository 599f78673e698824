package it.evvaria.activity.scenariocustom;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;
import it.evvaria.model.Custom_Action;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Add_Action_Activity for conditions: lists getScenarioConditions and returns the picked one's
 * {"id", "values"} JSON text under "data_condition".
 */
public class Add_Condition_Activity extends Add_Action_Activity {

    @Override
    protected Custom_Action loadItems(ApiClient api) throws IOException, JSONException, TimeoutException {
        return api.getScenarioConditions();
    }

    @Override
    protected String resultKey() {
        return "data_condition";
    }

    @Override
    protected int titleId() {
        return R.string.cc_new_condition;
    }
}
