/*
 * Holds an integer status and a list of Datum entries; Gson's @Expose marks both fields, and
 * @SerializedName fixes their JSON keys.
 */
package it.evvaria.model.frozen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FrozenCommands {

    @Expose
    @SerializedName(value = "status")
    private Integer status;
    /**
     * The field is public and also reachable through its accessors; it starts null and stays null
     * until it is assigned.
     */
    @Expose
    @SerializedName(value = "data")
    public List<Datum> data = null;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

}
