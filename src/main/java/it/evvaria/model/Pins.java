/*
 * Holds a status code and a Data whose pinData list holds PinData points. Each point has an id, a
 * latitude, a longitude and a radius in public fields. The nested classes are inner, so each needs
 * its enclosing instance.
 */
package it.evvaria.model;

import java.util.List;

public class Pins {

	/**
	 * pinData is null until it is set, since no empty list is created here.
	 */
	public class Data {

		public List<PinData> pinData;

		public List<PinData> getPinData() {
			return pinData;
		}

		public void setPinData(List<PinData> pinData) {
			this.pinData = pinData;
		}

		public class PinData {

			public long id;
			public double lat;
			public double lon;
			public float radius;
		}
	}
	Data data;

	int status;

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
