/*
 * Wraps a single Gson JsonObject as data and leaves its structure to the caller.
 */
package it.evvaria.model;

import com.google.gson.JsonObject;

public class Notifications {
	
	JsonObject data ;

	public JsonObject getData() {
		return data;
	}

	public void setData(JsonObject data) {
		this.data = data;
	}
	

}
