/*
 * Pairs a Scenario_Dash.Data payload with an integer message type, with serialVersionUID fixed at
 * 1.
 */
package it.evvaria.model;

import java.io.Serializable;

public class MSG_type implements Serializable {

	private static final long serialVersionUID = 1L;
	Scenario_Dash.Data data;
	int message_type;

	public Scenario_Dash.Data getData() {
		return data;
	}

	public int getMessage_type() {
		return message_type;
	}

	public void setData(Scenario_Dash.Data data) {
		this.data = data;
	}

	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}

}
