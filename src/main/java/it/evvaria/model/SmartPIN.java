/*
 * Wraps a status string, an optional JSON error object and an array of Data entries, each holding
 * a name, float lat, lon and radius values, an int m_u and an id.
 */
package it.evvaria.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class SmartPIN implements Serializable {
	String status;
	JsonObject error;
	Data data[];

	public Data[] getData() {
		return data;
	}

	public JsonObject getError() {
		return error;
	}

	public String getStatus() {
		return status;
	}

	public void setData(Data[] data) {
		this.data = data;
	}

	public void setError(JsonObject error) {
		this.error = error;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public class Data implements Serializable {
		int id;
		String name;
		float lat;
		float lon;
		float radius;
		int m_u;

		/**
		 * Parses the three strings with Float.parseFloat, so "45.46" becomes 45.46f, while null
		 * throws NullPointerException and non-numeric text throws NumberFormatException. The id is
		 * left at 0 until setId is called, and as an inner class Data is built as pin.new
		 * Data(...).
		 */
		public Data(String lat, String lon, String radius, String name, int m_u) {
			this.lat = Float.parseFloat(lat);
			this.lon = Float.parseFloat(lon);
			this.radius = Float.parseFloat(radius);
			this.name = name;
			this.m_u = m_u;
		}

		public int getId() {
			return id;
		}

		public float getLat() {
			return lat;
		}

		public float getLon() {
			return lon;
		}

		public int getM_u() {
			return m_u;
		}

		public String getName() {
			return name;
		}

		public float getRadius() {
			return radius;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setLat(float lat) {
			this.lat = lat;
		}

		public void setLon(float lon) {
			this.lon = lon;
		}

		public void setM_u(int m_u) {
			this.m_u = m_u;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setRadius(float radius) {
			this.radius = radius;
		}
	}
}
