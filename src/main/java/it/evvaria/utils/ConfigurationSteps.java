package it.evvaria.utils;

import android.app.Fragment;

import it.evvaria.devices.ConfigurationFragment2;
import it.evvaria.devices.SmartPinConfigFragment;

/**
 * The setup steps Configuration_Activity shows in R.id.frame, indexed by the preference "indice".
 * Step 0 places the home pin; saving it moves "indice" to 1 (SmartPinConfigFragment). Step 1
 * registers the gate, which goes on to programming and the linked bees; those mark the setup done
 * with "indice" 2, one past the last step.
 */
public class ConfigurationSteps {

    private ConfigurationSteps() {
    }

    /**
     * New fragment instances on every call, so a step can be shown again.
     */
    public static Fragment[] getSteps() {
        return new Fragment[]{
                new SmartPinConfigFragment(),
                new ConfigurationFragment2()
        };
    }
}
