/*
 * Holds an update with a product id, a Data wrapping a float payload array and a Conf wrapping a
 * serial string. Data and Conf are inner classes, so creating one needs an enclosing
 * Msg_Mqtt_Update instance.
 */
package it.evvaria.model;

public class Msg_Mqtt_Update {
	
public class Data{
	public float[] getPayload() {
		return payload;
	}
	public void setPayload(float[] payload) {
		this.payload = payload;
	}
	/**
	 * Public, so it can be read or replaced without the accessors; either way the array is shared,
	 * not copied.
	 */
	public float[] payload;
}


public class Conf{
	String smartbee_serial;

	public String getSmartbee_serial() {
		return smartbee_serial;
	}

	public void setSmartbee_serial(String smartbee_serial) {
		this.smartbee_serial = smartbee_serial;
	}
}

public Data data;
public Conf conf;
int product_id;

public Data getData() {
	return data;
}


public void setData(Data data) {
	this.data = data;
}

public Conf getConf() {
	return conf;
}

public void setConf(Conf conf) {
	this.conf = conf;
}


public int getProduct_id() {
	return product_id;
}


public void setProduct_id(int product_id) {
	this.product_id = product_id;
}

}
