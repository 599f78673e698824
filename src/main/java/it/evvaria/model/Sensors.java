/*
 * Serializable sensor entry: its own id, a name and a device id.
 */
package it.evvaria.model;

import java.io.Serializable;

public class Sensors implements Serializable {

    private int id;
    private String name;
    private int deviceID;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDeviceID() {
        return deviceID;
    }
}
