/*
 * Holds a status and a list of entries, each with an id, a name and an icon. Every type here is
 * Serializable, and because Data is an inner class, serializing a Data also writes its enclosing
 * Custom_Action.
 */
package it.evvaria.model;

import java.io.Serializable;
import java.util.List;

public class Custom_Action implements Serializable {
	
	int status;
	List<Data> data;
	
	public List<Data> getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Non-static, so building one in code needs an enclosing instance, for example action.new
	 * Data().
	 */
	public class Data  implements Serializable {
		
		long scenarioIFDO_id;
		String name;
		String icon;
		
		public String getIcon() {
			return icon;
		}

		public String getName() {
			return name;
		}

		public long getScenarioIFDO_id() {
			return scenarioIFDO_id;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}


		public void setName(String name) {
			this.name = name;
		}

		public void setScenarioIFDO_id(long scenarioIFDO_id) {
			this.scenarioIFDO_id = scenarioIFDO_id;
		}		
  }
}
