/*
 * Holds one sensor update as a Data with channel type, sensor id, name, prototype, unit and an
 * array of RealTimeParse.Stream samples. It reuses Stream from RealTimeParse, so building those
 * samples needs a RealTimeParse instance to enclose them.
 */
package it.evvaria.model;

import java.io.Serializable;

public class RealTime_upd implements Serializable{
	
public class Data implements Serializable{
	public String getChannelType() {
		return channelType;
	}
	public long getSensor_id() {
		return sensor_id;
	}
	public String getSensor_name() {
		return sensor_name;
	}
	public int getSensor_prototype() {
		return sensor_prototype;
	}
	/**
	 * getStreams and setStreams work on the field named stream. The array is returned and stored
	 * by reference, not copied.
	 */
	public RealTimeParse.Stream[] getStreams() {
		return stream;
	}
	public String getUnit() {
		return unit;
	}
	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}
	public void setSensor_id(long sensor_id) {
		this.sensor_id = sensor_id;
	}
	public void setSensor_name(String sensor_name) {
		this.sensor_name = sensor_name;
	}
	public void setSensor_prototype(int sensor_prototype) {
		this.sensor_prototype = sensor_prototype;
	}
	public void setStreams(RealTimeParse.Stream[] streamsFirst) {
		this.stream = streamsFirst;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	String channelType;
	long sensor_id;
	String sensor_name;
	/**
	 * An int here, unlike the long sensor_prototype field in RealTimeParse.Streams.
	 */
	int sensor_prototype;
	RealTimeParse.Stream[] stream;
	String unit;
	


}

public Data data;

public Data getData() {
	return data;
}

public void setData(Data data) {
	this.data = data;
}

}
