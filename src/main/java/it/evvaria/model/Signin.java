/*
 * Sign-in reply: a status code wrapping a full Login object as its data.
 */
package it.evvaria.model;

public class Signin {

    private int status;
    private Login data;

    public int getStatus() {
        return status;
    }

    public Login getData() {
        return data;
    }
}
