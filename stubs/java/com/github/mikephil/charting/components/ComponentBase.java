// Stand-in for MPAndroidChart v2.1.6 ComponentBase: the enabled flag shared by axes and legend.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
