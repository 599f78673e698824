/*
 * Read-only holder for a device-link reply: a default gate serial, an app serial and a list of
 * pins, each with an id and a position and radius given as text.
 */
package it.evvaria.model;

import java.util.List;

public class LinkDevice {

    private int status;
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String defaultGateSerial;
        private String beeAppSerial;
        private List<PinData> pinData;

        public String getDefaultGateSerial() {
            return defaultGateSerial;
        }

        public String getBeeAppSerial() {
            return beeAppSerial;
        }

        public List<PinData> getPinData() {
            return pinData;
        }

        /**
         * All four values are strings, so lat and lon must be parsed to double and radius to float
         * before they can go to GeofenceBuilder, which takes the pin id as its request id.
         */
        public static class PinData {

            private String id;
            private String lat;
            private String lon;
            private String radius;

            public String getId() {
                return id;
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
        }
    }
}
