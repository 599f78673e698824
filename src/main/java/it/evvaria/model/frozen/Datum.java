/*
 * Read-only entry with a string id, a text and a long time value.
 */
package it.evvaria.model.frozen;

public class Datum {

    private String id;
    private String text;
    private long time;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
