package it.evvaria.utils;

import android.app.Fragment;

/**
 * The setup steps under the name the steps themselves use; the list is ConfigurationSteps'.
 */
public class TabFragments {

    private TabFragments() {
    }

    public static Fragment[] getFragments() {
        return ConfigurationSteps.getSteps();
    }
}
