/*
 * Models a real-time reading response: a status code and a Data holding a grand total, a list of
 * names and a list of Streams. Each Streams entry describes one sensor channel with ids, name,
 * unit, a total, a CurrentValue snapshot and a list of timestamped Stream samples. Lists start as
 * empty ArrayLists, but every setter replaces them by reference, so a null passed in is stored as
 * is. All four nested classes are inner, so each instance needs an enclosing RealTimeParse and is
 * serialized with it.
 */
package it.evvaria.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RealTimeParse implements Serializable {
	
	
	
	/**
	 * Holds the latest reading of one channel: an address, parameter number and type, a time and a
	 * list of float values.
	 */
	public class CurrentValue implements Serializable {
		/**
		 * Starts empty, so getPayload returns a usable list before any setPayload. setPayload
		 * swaps in the caller's list rather than copying it.
		 */
		private List<Float> payload = new ArrayList<Float>();
		public String getLocalAddress() {
			return local_address;
		}
		public int getParamNum() {
			return param_num;
		}
		public int getParamType() {
			return param_type;
		}
		public List<Float> getPayload() {
			return payload;
		}
		public long getTimeMeasured() {
			return time_measured;
		}
		private String local_address;
		
		
		public void setLocalAddress(String local_address) {
			this.local_address = local_address;
		}
		public void setParamNum(int param_num) {
			this.param_num = param_num;
		}
		public void setParamType(int param_type) {
			this.param_type = param_type;
		}
		public void setPayload(List<Float> payload) {
			this.payload = payload;
		}
		public void setTimeMeasured(long time_measured) {
			this.time_measured = time_measured;
		}
		private int param_num;
		private int param_type;
		private long time_measured;
		
	}
	
	/**
	 * grand_total is stored separately from the per-stream totals, and nothing here sums them. The
	 * two only agree if whoever fills them keeps them in step.
	 */
	public class Data implements Serializable {
		
		
		public double getGrandTotal() {
			return grand_total;
		}
		public List<String> getSmartbeeNames() {
			return smartbee_names;
		}
		public List<Streams> getStreams() {
			return streams;
		}
	
		public void setGrandTotal(double grand_total) {
			this.grand_total = grand_total;
		}
		public void setSmartbeeNames(List<String> smartbee_names) {
			this.smartbee_names = smartbee_names;
		}
		public void setStreams(List<Streams> streams) {
			this.streams = streams;
		}

		private double grand_total;
		/**
		 * Both lists start empty, so their getters never return null until a setter replaces them.
		 */
		private List<String> smartbee_names = new ArrayList<String>();
		private List<Streams> streams = new ArrayList<Streams>();
		
		
		
	
		
	}
	
	/**
	 * The only constructor takes both values, so a sample is built as outer.new Stream(ts, v), and
	 * there is no no-argument constructor. RealTime_upd.Data also stores arrays of this type.
	 */
	public class Stream implements Serializable {
		public Stream(long timestamp, float value) {
			super();
			this.timestamp = timestamp;
			this.value = value;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public float getValue() {
			return value;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public void setValue(float value) {
			this.value = value;
		}
		
		private long timestamp;
		private float value;
		
		
		
	}
	
	public class Streams implements Serializable {
			
		
		
		
		public int getChannelId() {
			return channel_id;
		}
		public CurrentValue getCurrentValue() {
			return current_value;
		}
		public long getSensorId() {
			return sensor_id;
		}
		public String getSensorName() {
			return sensor_name;
		}
		public long getSensorPrototype() {
			return sensor_prototype;
		}
		public List<Stream> getStream() {
			return stream;
		}
		/**
		 * Returns Double, but the field is a primitive double, so the value is boxed and never
		 * null; an unset total reads 0.0.
		 */
		public Double getTotal() {
			return total;
		}
		public String getUnit() {
			return unit;
		}
		
		public void setChannelId(int channel_id) {
			this.channel_id = channel_id;
		}
		public void setCurrentValue(CurrentValue current_value) {
			this.current_value = current_value;
		}
		public void setSensorId(long sensor_id) {
			this.sensor_id = sensor_id;
		}
		public void setSensorName(String sensor_name) {
			this.sensor_name = sensor_name;
		}
		
		/**
		 * Takes an int that widens into the long field, while getSensorPrototype returns long, so
		 * values beyond int range cannot be set through here.
		 */
		public void setSensorPrototype(int sensorPrototype) {
			this.sensor_prototype = sensorPrototype;
		}
		public void setStream(List<Stream> stream) {
			this.stream = stream;
		}
		
		public void setTotal(double total) {
			this.total = total;
		}
		public void setUnit(String unit) {
			this.unit = unit;
		}
		
		private int channel_id;
		private CurrentValue current_value;
		private long sensor_id;
		private String sensor_name;
		private long sensor_prototype;
		/**
		 * One Streams entry keeps its samples in this list. Samples are stored in the order set,
		 * since nothing here sorts them by timestamp.
		 */
		private List<Stream> stream = new ArrayList<Stream>();
		private double total;
		private String unit;
		
		


		
	}
	
	
	
	private int status;

	private Data data;

	public Data getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}
	public void setData(Data data) {
		this.data = data;
	}
	public void setStatus(int status) {
		this.status = status;
	}

}
