/*
 * Holds one code record: a bee id and the code type, frequency and length as boxed Integers, which
 * are null until set, plus the code values as an Integer list and a list of PossibleController
 * entries.
 */
package it.evvaria.model.pojo_ir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Datum implements Serializable {

    private Integer bee_id;
    private Integer code_type;
    private Integer code_frequency;
    /**
     * Stored independently of code_value, and nothing checks that it equals code_value.size().
     */
    private Integer code_len;
    /**
     * Both lists start empty rather than null, so a fresh Datum can be iterated at once. The
     * setters store the caller's list reference, and passing null makes the matching getter return
     * null.
     */
    private List<Integer> code_value = new ArrayList();
    private List<PossibleController> possible_controllers = new ArrayList();


    public Integer getBeeId() {
        return bee_id;
    }

    public void setBeeId(Integer beeId) {
        this.bee_id = beeId;
    }

    public Integer getCodeType() {
        return code_type;
    }

    public void setCodeType(Integer codeType) {
        this.code_type = codeType;
    }

    public Integer getCodeFrequency() {
        return code_frequency;
    }

    public void setCodeFrequency(Integer codeFrequency) {
        this.code_frequency = codeFrequency;
    }

    public Integer getCodeLen() {
        return code_len;
    }

    public void setCodeLen(Integer codeLen) {
        this.code_len = codeLen;
    }

    public List<Integer> getCodeValue() {
        return code_value;
    }

    public void setCodeValue(List<Integer> codeValue) {
        this.code_value = codeValue;
    }

    public List<PossibleController> getPossibleControllers() {
        return possible_controllers;
    }

    public void setPossibleControllers(List<PossibleController> possibleControllers) {
        this.possible_controllers = possibleControllers;
    }

}
