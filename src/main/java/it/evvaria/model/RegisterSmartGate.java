/*
 * Holds a registration result as an int status and an org.json JSONObject error, with no logic
 * beyond field access.
 */
package it.evvaria.model;

import org.json.JSONObject;

public class RegisterSmartGate {

	public JSONObject getError() {
		return error;
	}
	public int getStatus() {
		return status;
	}
	public void setError(JSONObject error) {
		this.error = error;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	JSONObject error;
	int status;
	
}
