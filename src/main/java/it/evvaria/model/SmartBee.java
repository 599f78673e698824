/*
 * Serializable list of devices, each with its identity (id, name, product and prototype, short
 * name, serial, colour), capability flags, sensors, actuators, info rows, instance settings and a
 * local configuration. Unlike most models in this package it has setters, for the array, the
 * device name and the local configuration, so a caller can change those values locally. Arrays and
 * the list are returned by reference, so changing what a getter returns changes this object too.
 */
package it.evvaria.model;

import java.io.Serializable;
import java.util.List;

public class SmartBee implements Serializable {

    private Data[] data;

    public Data[] getData() {
        return data;
    }

    public void setData(Data[] data) {
        this.data = data;
    }

    public static class Data implements Serializable {

        private int id;
        private String name;
        private int productID;
        private String prototypeName;
        private String short_name;
        /**
         * getColor() hands out this array itself, so writing into it recolours this device object
         * for every other holder of it.
         */
        private int[] color;
        private String serial;
        private boolean active;
        private boolean is_hardware_bee;
        private boolean scenarioAttached;
        private boolean reset_able;
        private boolean hardware_switch_configurable;
        private boolean identify_able;
        private Sensors[] sensors;
        private Actuators[] actuators;
        private Bee_info[] bee_infos;
        private Instance instance_data;
        /**
         * Replaced as a whole by setLocalConfiguration; the getter returns the same list object,
         * so adding to it also changes this device.
         */
        private List<Integer> localConfiguration;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getProductID() {
            return productID;
        }

        public String getPrototypeName() {
            return prototypeName;
        }

        public String getShort_name() {
            return short_name;
        }

        public int[] getColor() {
            return color;
        }

        public String getSerial() {
            return serial;
        }

        public boolean isActive() {
            return active;
        }

        public boolean is_hardware_bee() {
            return is_hardware_bee;
        }

        public boolean isScenarioAttached() {
            return scenarioAttached;
        }

        public boolean isReset_able() {
            return reset_able;
        }

        public boolean isHardware_switch_configurable() {
            return hardware_switch_configurable;
        }

        public boolean isIdentify_able() {
            return identify_able;
        }

        public Sensors[] getSensors() {
            return sensors;
        }

        public Actuators[] getActuators() {
            return actuators;
        }

        public Bee_info[] getBee_infos() {
            return bee_infos;
        }

        public Instance getInstance_data() {
            return instance_data;
        }

        public List<Integer> getLocalConfiguration() {
            return localConfiguration;
        }

        public void setLocalConfiguration(List<Integer> localConfiguration) {
            this.localConfiguration = localConfiguration;
        }
    }

    /**
     * Same fields as Sensors (id, name, deviceID) but a separate nested type, so the two are not
     * interchangeable.
     */
    public static class Actuators implements Serializable {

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

    /**
     * One row of device info: name, value and icon, all as strings.
     */
    public static class Bee_info implements Serializable {

        private String name;
        private String value;
        private String icon;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Per-instance settings: hour, minute, lat, lon and radius are all strings and must be parsed
     * before use, and day_of_week is an array of strings.
     */
    public static class Instance implements Serializable {

        private String hour;
        private String minute;
        private String[] day_of_week;
        private String woeid;
        private String lat;
        private String lon;
        private String radius;
        private int m_u;

        public String getHour() {
            return hour;
        }

        public String getMinute() {
            return minute;
        }

        public String[] getDay_of_week() {
            return day_of_week;
        }

        public String getWoeid() {
            return woeid;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public String getRadius() {
            return radius;
        }

        public int getM_u() {
            return m_u;
        }
    }
}
