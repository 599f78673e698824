/*
 * Reply carrying a status code and a list of label/value pairs; only the value of a pair can be
 * changed afterwards, through setValue.
 */
package it.evvaria.model.pojo_ir;

import java.util.List;

public class Values {

    private int status;
    private List<DataS> data;

    public int getStatus() {
        return status;
    }

    public List<DataS> getData() {
        return data;
    }

    public static class DataS {

        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
