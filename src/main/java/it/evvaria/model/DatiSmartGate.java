package it.evvaria.model;

public class DatiSmartGate {
	
	/**
	 * All fields are package-private Strings with no accessors, so only code in it.evvaria.model
	 * can read them.
	 */
	String serial;
	String ip;
	String id;
	String label;
	String local_ip;
	String lastUpdate;
	String virtual;
	
	public DatiSmartGate() {}
	
}
