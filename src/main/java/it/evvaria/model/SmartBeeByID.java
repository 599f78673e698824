/*
 * Holds one device record as nested plain objects: an outer wrapper whose single Data carries
 * identity fields, arrays of Sensors and Actuators, an Instance of string settings and a raw JSON
 * status object. Data customises Java serialization so the JsonObject travels as its JSON text and
 * is parsed back on read, while every other field uses default serialization. Sensors, Actuators
 * and Instance are non-static inner classes, so each instance is tied to an enclosing Data, which
 * is in turn tied to a SmartBeeByID.
 */
package it.evvaria.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class SmartBeeByID implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The wrapper's only state; it is null until setData is called, and getData hands back the
	 * same reference.
	 */
	Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * Non-static inner class, so creating it directly needs an enclosing wrapper, as in
	 * wrapper.new Data().
	 */
	public class Data implements Parcelable, Serializable{

		private static final long serialVersionUID = 1L;
		boolean editable;
		int id;
		String name;
		int productID;
		int prototype_id;
		/**
		 * Kept as a parsed JSON tree in memory, but writeObject and readObject below carry it
		 * through Java serialization streams as text.
		 */
		JsonObject status_string;
		Sensors[] sensors;
		Actuators[] actuators;
		Instance instance_data;
		int rssi;

		public boolean isEditable() {
			return editable;
		}

		public int getId() {
			return id;
		}

		public int getPrototype_id() {
			return prototype_id;
		}

		public int getProductID() {
			return productID;
		}

		public int getRssi() {
			return rssi;
		}

		public String getName() {
			return name;
		}

		public Sensors[] getSensors() {
			return sensors;
		}

		public Actuators[] getActuators() {
			return actuators;
		}

		public Instance getInstance_data() {
			return instance_data;
		}

		public JsonObject getStatus_string() {
			return status_string;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setProductID(int productID) {
			this.productID = productID;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setPrototype_id(int prototype_id) {
			this.prototype_id = prototype_id;
		}

		public void setSensors(Sensors[] sensors) {
			this.sensors = sensors;
		}

		public void setActuators(Actuators[] actuators) {
			this.actuators = actuators;
		}

		public void setInstance_data(Instance instance_data) {
			this.instance_data = instance_data;
		}

		public void setRssi(int rssi) {
			this.rssi = rssi;
		}

		public void setStatus_string(JsonObject status_string) {
			this.status_string = status_string;
		}

		/**
		 * Hides status_string from defaultWriteObject by nulling it, then appends its JSON text as
		 * a trailing String object; readObject must read the same two parts in the same order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			JsonObject status = status_string;
			status_string = null;
			try {
				out.defaultWriteObject();
			} finally {
				// Runs in the finally block, so the field is restored even if defaultWriteObject
				// throws and the live object never loses its status.
				status_string = status;
			}
			// A null status is written as a null object, and a status such as {"on":true} is
			// written as exactly that text.
			out.writeObject(status == null ? null : status.toString());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// Reads the default fields first, which leaves status_string null because writeObject
			// serialized it as null.
			in.defaultReadObject();
			String status;
			try {
				status = (String) in.readObject();
			} catch (OptionalDataException e) {
				// Reached when the stream holds no trailing object for this class, for example
				// data written without the extra String; the status then stays null instead of
				// failing the read.
				status = null;
			}
			// Rebuilds the tree from the text, so "{\"on\":true}" parses to a JsonObject with one
			// member; text that is valid JSON but not an object makes getAsJsonObject throw.
			status_string = status == null ? null : new JsonParser().parse(status).getAsJsonObject();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
		}

		/**
		 * Has no custom hooks, and as an inner class it keeps a hidden reference to its enclosing
		 * Data, which is serialized along with it.
		 */
		public class Sensors implements Serializable {
			int id;
			String prototypeName;
			String currentValue;
			String lastUpdate;
			String name;
			String deviceID;

			public int getId() {
				return id;
			}

			public String getPrototypeName() {
				return prototypeName;
			}

			public String getCurrentValue() {
				return currentValue;
			}

			public String getLastUpdate() {
				return lastUpdate;
			}

			public String getName() {
				return name;
			}
			
			public String getDeviceID(){
				return deviceID;
			}

			public void setId(int id) {
				this.id = id;
			}
			
			public void setDeviceID(String deviceID){
				this.deviceID = deviceID;
			}

			public void setPrototypeName(String prototypeName) {
				this.prototypeName = prototypeName;
			}

			public void setCurrentValue(String currentValue) {
				this.currentValue = currentValue;
			}

			public void setLastUpdate(String lastUpdate) {
				this.lastUpdate = lastUpdate;
			}

			public void setName(String name) {
				this.name = name;
			}
			
			
		}

		public class Actuators implements Serializable {
			int id;
			String name;
			String prototypeName;

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getPrototypeName() {
				return prototypeName;
			}
			
			public void setPrototypeName(String prototypeName){
				this.prototypeName = prototypeName;
			}

			public void setId(int id) {
				this.id = id;
			}

			public void setName(String name) {
				this.name = name;
			}
		}

		/**
		 * Every value, including each entry of the day_of_week array, is stored as a string with
		 * no parsing or validation, and the array is passed through by reference.
		 */
		public class Instance implements Serializable {
			String minute;
			String hour;
			String[] day_of_week;
			String key;
			String radius;
			String woeid;
			String lat;
			String lon;
			String secret;

			public String getMinute() {
				return minute;
			}

			public String getHour() {
				return hour;
			}

			public String[] getDay_of_week() {
				return day_of_week;
			}

			public String getKey() {
				return key;
			}

			public String getRadius() {
				return radius;
			}

			public String getWoeid() {
				return woeid;
			}

			public String getLat() {
				return lat;
			}

			public String getLon() {
				return lon;
			}

			public String getSecret() {
				return secret;
			}

			public void setMinute(String minute) {
				this.minute = minute;
			}

			public void setHour(String hour) {
				this.hour = hour;
			}

			public void setDay_of_week(String[] day_of_week) {
				this.day_of_week = day_of_week;
			}

			public void setKey(String key) {
				this.key = key;
			}

			public void setRadius(String radius) {
				this.radius = radius;
			}

			public void setWoeid(String woeid) {
				this.woeid = woeid;
			}

			public void setLat(String lat) {
				this.lat = lat;
			}

			public void setLon(String lon) {
				this.lon = lon;
			}

			public void setSecret(String secret) {
				this.secret = secret;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
