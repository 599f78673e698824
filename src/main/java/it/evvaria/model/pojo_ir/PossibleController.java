package it.evvaria.model.pojo_ir;

import java.io.Serializable;

/**
 * Fields are snake_case while accessors are camelCase, so a field-based mapper sees command_id and
 * a bean-based one sees commandId.
 */
public class PossibleController implements Serializable {

    private String brand;
    private String command_name;
    /**
     * These ids are null when absent rather than 0. Callers unboxing them into int get a
     * NullPointerException.
     */
    private Integer command_id;
    private Integer rc_controller_id;
    private String rc_controller_name;

    /**
     * @return The brand
     */
    public String getBrand() {
        return brand;
    }

    /**
     * @param brand The brand
     */
    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * @return The command_name
     */
    public String getCommandName() {
        return command_name;
    }

    /**
     * @param commandName The command_name
     */
    public void setCommandName(String commandName) {
        this.command_name = commandName;
    }

    /**
     * @return The command_id
     */
    public Integer getCommandId() {
        return command_id;
    }

    /**
     * @param commandId The command_id
     */
    public void setCommandId(Integer commandId) {
        this.command_id = commandId;
    }

    /**
     * @return The rc_controller_id
     */
    public Integer getRcControllerId() {
        return rc_controller_id;
    }

    /**
     * @param rcControllerId The rc_controller_id
     */
    public void setRcControllerId(Integer rcControllerId) {
        this.rc_controller_id = rcControllerId;
    }

    /**
     * @return The rc_controller_name
     */
    public String getRcControllerName() {
        return rc_controller_name;
    }

    /**
     * @param rcControllerName The rc_controller_name
     */
    public void setRcControllerName(String rcControllerName) {
        this.rc_controller_name = rcControllerName;
    }

}
