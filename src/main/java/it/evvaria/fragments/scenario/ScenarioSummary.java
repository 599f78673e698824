package it.evvaria.fragments.scenario;

import android.widget.TextView;

/**
 * The summary of a custom scenario shown on its home page. The conditions page writes the chosen
 * operator ("all conditions" or "any condition") into operatorLabel, which Create_Custom_Activity
 * points at the home page's summary line (ScenarioCustomFragment.summaryView) once the pages have
 * their views.
 */
public class ScenarioSummary {

    public static TextView operatorLabel;
}
