/*
 * Holds a programming update as an array of Data entries. Each entry describes one unit: an id,
 * serial, label, channel, firmware version, local ip, last update time, a connected count and a
 * programming-mode flag. Accessors only read or replace one field. Data is an inner class, so each
 * entry needs an enclosing Msg_type_Upd_Programming and is serialized together with it.
 */
package it.evvaria.model;

import java.io.Serializable;

public class Msg_type_Upd_Programming implements Serializable{

private static final long serialVersionUID = 1L;
Data data[];

public Data[] getData() {
	return data;
}

public void setData(Data[] data) {
	this.data = data;
}

public class Data implements Serializable{

private static final long serialVersionUID = 1L;
/**
 * An int rather than a boolean, so values other than 0 and 1 are stored unchanged.
 */
int beeConnected;
int channel;
String firmware_version;
int id;
/**
 * Read through isInProgrmamingMode and written through setInProgrmamingMode, keeping this
 * spelling; it defaults to false.
 */
boolean inProgrmamingMode;
String label;
/**
 * A long with no unit fixed by this class; it reads 0 until set.
 */
long lastUpdate;
String local_ip;
String serial;


	

public int getBeeConnected() {
	return beeConnected;
}

public int getChannel() {
	return channel;
}

public String getFirmware_version() {
	return firmware_version;
}

public int getId() {
	return id;
}

public String getLabel() {
	return label;
}

public long getLastUpdate() {
	return lastUpdate;
}

public String getLocal_ip() {
	return local_ip;
}

public String getSerial() {
	return serial;
}

public boolean isInProgrmamingMode() {
	return inProgrmamingMode;
}

public void setBeeConnected(int beeConnected) {
	this.beeConnected = beeConnected;
}

public void setChannel(int channel) {
	this.channel = channel;
}

public void setFirmware_version(String firmware_version) {
	this.firmware_version = firmware_version;
}

public void setId(int id) {
	this.id = id;
}

public void setInProgrmamingMode(boolean inProgrmamingMode) {
	this.inProgrmamingMode = inProgrmamingMode;
}

public void setLabel(String label) {
	this.label = label;
}

public void setLastUpdate(long lastUpdate) {
	this.lastUpdate = lastUpdate;
}

public void setLocal_ip(String local_ip) {
	this.local_ip = local_ip;
}

public void setSerial(String serial) {
	this.serial = serial;
}
	


}
}
