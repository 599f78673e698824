package it.evvaria.model.frozen;

import com.google.b.a.a_2;
import com.google.b.a.c_2;

import java.util.List;

public class FrozenCommands {

    @a_2
    @c_2(a = "status")
    private Integer status;
    /**
     * Starts null, unlike the pojo_ir lists. Datum resolves within this package, since
     * pojo_ir.Datum is not imported.
     */
    @a_2
    @c_2(a = "data")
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
