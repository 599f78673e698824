/*
 * Pairs a boxed message_type, which is null until set, with a Datum list that starts as an empty
 * ArrayList and is replaced by reference in setData.
 */
package it.evvaria.model.pojo_ir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IRData implements Serializable {

    private Integer message_type;
    private List<Datum> data = new ArrayList();

    public Integer getMessageType() {
        return message_type;
    }

    public void setMessageType(Integer messageType) {
        this.message_type = messageType;
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

}
