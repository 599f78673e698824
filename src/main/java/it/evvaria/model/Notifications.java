package it.evvaria.model;

import com.google.b.o;

public class Notifications {
	
	/**
	 * Stored and returned as the same reference; no copy is made.
	 */
	o data ;

	public o getData() {
		return data;
	}

	public void setData(o data) {
		this.data = data;
	}
	

}
