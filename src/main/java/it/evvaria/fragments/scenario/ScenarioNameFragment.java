/*
 * Collects the name for a new scenario: every text change is copied into the static
 * ConfigScenario_Activity.scenarioName, so the activity reads the name without holding a reference
 * to this fragment. The static nameField points at the current instance's text view, and
 * onDestroyView clears it only when it still belongs to this instance. The keyboard is hidden when
 * the view is created, paused and stopped. onCreate keeps the param1 and param2 arguments in
 * fields.
 */
package it.evvaria.fragments.scenario;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.evvaria.activity.ConfigScenario_Activity;
import it.evvaria.activity.R;
import it.evvaria.utils.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScenarioNameFragment extends Fragment {

  /**
   * Static, so it refers to the view of the most recently created instance until that view is
   * destroyed.
   */
  public static TextView nameField;
  // the fragment initialization parameters
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  private String firstArg;
  private String secondArg;

  public ScenarioNameFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      firstArg = getArguments().getString(ARG_PARAM1);
      secondArg = getArguments().getString(ARG_PARAM2);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_into__create__scenario_, container, false);

    // Type the new scenario name
    nameField = (TextView) view.findViewById(R.id.name);
    nameField.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {}

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so the shared name always matches the field, including an empty
        // string when the field is cleared.
        ConfigScenario_Activity.scenarioName = s.toString();
      }
    });

    return view;
  }


  @Override
  public void onPause() {
    super.onPause();
    AppUtils.hideKeyboard(getActivity());
  }

  @Override
  public void onStop() {
    super.onStop();
    AppUtils.hideKeyboard(getActivity());
  }


  @Override
  public void onDestroyView() {
    View view = getView();
    // The identity check keeps a destroyed older instance from nulling a field already taken over
    // by a newer instance's view.
    if (view != null && nameField != null && view.findViewById(R.id.name) == nameField) {
      nameField = null;
    }
    super.onDestroyView();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    AppUtils.hideKeyboard(getActivity());
  }
}
