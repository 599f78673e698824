/*
 * Holds one error message string, set and read through its accessors.
 */
package it.evvaria.model;

public class Link_Error {
	
	String error;
	
	public Link_Error(){}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	
	

}
