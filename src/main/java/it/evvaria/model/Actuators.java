/*
 * Mirrors a JSON actuator listing as plain fields that Gson fills by field name: a status code, an
 * array of actuator records, optional per-user device roles and a raw error object. Each Data
 * record can nest further records through its actuators list and carries an optional
 * Configuration, whose Conf sub-object holds a code length, a code type and a list of code values.
 * The types only store values, and nothing here checks ranges or links records together.
 * UserDevices is the only type that defines how it is written to and read from a Java object
 * stream.
 */
package it.evvaria.model;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Actuators {

	/**
	 * Response status as parsed; getmyActuators in LocalServices returns getData() without reading
	 * it.
	 */
	int status;
	AdditionalData additionalData;
	Data[] data;
	/**
	 * Kept as a raw Gson JsonObject, so any error shape the server sends is held without needing a
	 * matching class.
	 */
	JsonObject error;
	/**
	 * Has no accessor, so only code in this package can read it.
	 */
	boolean starred;

	public AdditionalData getAdditionalData() {
		return additionalData;
	}

	public Data[] getData() {
		return data;
	}

	public JsonObject getError() {
		return error;
	}

	public int getStatus() {
		return status;
	}

	public void setAdditionalData(AdditionalData additionalData) {
		this.additionalData = additionalData;
	}

	public void setData(Data[] data) {
		this.data = data;
	}

	public void setError(JsonObject error) {
		this.error = error;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public static class Data {
		/**
		 * Children of the same type: a group record can hold other Data records, each with its own
		 * fields and configuration.
		 */
		List<Data> actuators;
		int beeID;
		/**
		 * Has no getter or setter; it is filled by Gson from the command_val key and is reachable
		 * only from this package.
		 */
		List<Integer> command_val;
		Configuration configuration;
		String defaultGateSerial;
		int deviceID;
		int status;
		boolean deletable;
		boolean duplicable;
		/**
		 * Gson matches the JSON key isGroup to this field, while the bean accessors are named
		 * isGroup() and setGroup().
		 */
		boolean isGroup;
		int id;
		String name;
		boolean outdated;
		int prototypeID;
		String prototypeName;
		boolean starred;
		int sensorID;
		String smartbee_name;
		String smartbee_serial;
		String smartgate_ip;
		String smartgate_serial;
		boolean vocal_commander;
		String vocal_tag;

		public List<Data> getActuators() {
			return actuators;
		}

		public int getBeeID() {
			return beeID;
		}

		/**
		 * Never returns null: with no configuration it builds a fresh Configuration on each call
		 * without storing it, so setters called on that object are lost. That object has mode -1,
		 * a null status and 0 in the other numbers.
		 */
		public Configuration getConfiguration() {
			if (configuration == null) {
				return new Configuration();
			}
			return configuration;
		}

		public String getDefaultGateSerial() {
			return defaultGateSerial;
		}

		public int getDeviceID() {
			return deviceID;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public int getPrototypeID() {
			return prototypeID;
		}

		public String getPrototypeName() {
			return prototypeName;
		}

		public int getSensorID() {
			return sensorID;
		}

		public String getSmartbee_name() {
			return smartbee_name;
		}

		public String getSmartbee_serial() {
			return smartbee_serial;
		}

		public String getSmartgate_ip() {
			return smartgate_ip;
		}

		public String getSmartgate_serial() {
			return smartgate_serial;
		}

		public int getStatus() {
			return status;
		}

		public String getVocal_tag() {
			return vocal_tag;
		}

		public boolean isDeletable() {
			return deletable;
		}

		public boolean isDuplicable() {
			return duplicable;
		}

		public boolean isGroup() {
			return isGroup;
		}

		public boolean isOutdated() {
			return outdated;
		}

		public boolean isStarred() {
			return starred;
		}

		public boolean isVocal_commander() {
			return vocal_commander;
		}

		public void setActuators(List<Data> actuators) {
			this.actuators = actuators;
		}

		public void setBeeID(int beeID) {
			this.beeID = beeID;
		}

		public void setConfiguration(Configuration configuration) {
			this.configuration = configuration;
		}

		public void setDefaultGateSerial(String defaultGateSerial) {
			this.defaultGateSerial = defaultGateSerial;
		}

		public void setDeletable(boolean deletable) {
			this.deletable = deletable;
		}

		public void setDeviceID(int deviceID) {
			this.deviceID = deviceID;
		}

		public void setDuplicable(boolean duplicable) {
			this.duplicable = duplicable;
		}

		public void setGroup(boolean isGroup) {
			this.isGroup = isGroup;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOutdated(boolean outdated) {
			this.outdated = outdated;
		}

		public void setPrototypeID(int prototypeID) {
			this.prototypeID = prototypeID;
		}

		public void setPrototypeName(String prototypeName) {
			this.prototypeName = prototypeName;
		}

		public void setSensorID(int sensorID) {
			this.sensorID = sensorID;
		}

		public void setSmartbee_name(String smartbee_name) {
			this.smartbee_name = smartbee_name;
		}

		public void setSmartbee_serial(String smartbee_serial) {
			this.smartbee_serial = smartbee_serial;
		}

		public void setSmartgate_ip(String smartgate_ip) {
			this.smartgate_ip = smartgate_ip;
		}

		public void setSmartgate_serial(String smartgate_serial) {
			this.smartgate_serial = smartgate_serial;
		}

		public void setStarred(boolean starred) {
			this.starred = starred;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setVocal_commander(boolean vocal_commander) {
			this.vocal_commander = vocal_commander;
		}

		public void setVocal_tag(String vocal_tag) {
			this.vocal_tag = vocal_tag;
		}

		/**
		 * Gson fills these fields by name; the numeric codes follow the inline notes, and nothing
		 * in this class enforces them.
		 */
		public static class Configuration {
			String icon;
			Conf configuration;
			int bistabile; // 0 - monostabile; 1 - bistabile
			float actuator_timing; // in ms!
			int actuator_type; // 0 - set; 1 - reset; 2 - set/reset
			int period;
			int random; // 0 - fixed period; n - n*period = random max period
			/**
			 * Boxed Long, so an absent status stays null, unlike the int fields, which default to
			 * 0.
			 */
			Long status;
			int reps; // -1 - infinite repetition; n - n repetition
			/**
			 * The setter stores and the getter returns the same array reference, so changes a
			 * caller makes to it show through here.
			 */
			int[] color;
			/**
			 * Starts at -1, and Gson keeps that value when the key is missing because the implicit
			 * no-argument constructor runs this initializer.
			 */
			int mode=-1;
			int star;

			public float getActuator_timing() {
				return actuator_timing;
			}

			public int getActuator_type() {
				return actuator_type;
			}

			public int getBistabile() {
				return bistabile;
			}

			public int[] getColor() {
				return color;
			}

			public Conf getConfiguration() {
				return configuration;
			}

			public String getIcon() {
				return icon;
			}

			public int getMode() {
				return mode;
			}

			public int getPeriod() {
				return period;
			}

			public int getRandom() {
				return random;
			}

			public int getReps() {
				return reps;
			}

			public int getStar() {
				return star;
			}

			public Long getStatus() {
				return status;
			}

			public void setActuator_timing(float actuator_timing) {
				this.actuator_timing = actuator_timing;
			}

			public void setActuator_type(int actuator_type) {
				this.actuator_type = actuator_type;
			}

			public void setBistabile(int bistabile) {
				this.bistabile = bistabile;
			}

			public void setColor(int[] color) {
				this.color = color;
			}

			public void setConfiguration(Conf configuration) {
				this.configuration = configuration;
			}

			public void setIcon(String icon) {
				this.icon = icon;
			}

			public void setMode(int mode) {
				this.mode = mode;
			}

			public void setPeriod(int period) {
				this.period = period;
			}

			public void setRandom(int random) {
				this.random = random;
			}

			public void setReps(int reps) {
				this.reps = reps;
			}

			public void setStar(int star) {
				this.star = star;
			}

			public void setStatus(Long status) {
				this.status = status;
			}

			/**
			 * Non-static inner class, so code that creates one directly needs an enclosing
			 * Configuration, for example config.new Conf().
			 */
			public class Conf {
				int code_len;
				int code_type;
				List<Integer> code_value;

				public int getCode_len() {
					return code_len;
				}

				public int getCode_type() {
					return code_type;
				}

				public List<Integer> getCode_value() {
					return code_value;
				}

				public void setCode_len(int code_len) {
					this.code_len = code_len;
				}

				public void setCode_type(int code_type) {
					this.code_type = code_type;
				}

				public void setCode_value(List<Integer> code_value) {
					this.code_value = code_value;
				}

			}
		}
	}

	/**
	 * 
	 * Questa classe viene utilizzata dal server per ritornare i roles
	 * 
	 */

public class AdditionalData {

	/**
	 * Holds one entry per device with its role ids; it stays null when the reply omits this key.
	 */
	UserDevices[] userDevices;

	public UserDevices[] getUserDevices() {
		return userDevices;
	}

	public void setUserDevices(UserDevices[] userDevices) {
		this.userDevices = userDevices;
	}

}

	

public class UserDevices implements Serializable{

	/**
	 * Fixed version id that Java serialization compares when reading a stream back into this
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	int id;
	int[] roles;
	String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int[] getRoles() {
		return roles;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRoles(int[] roles) {
		this.roles = roles;
	}

	/**
	 * Writes id, then roles, then name. readObject must read them in exactly this order and with
	 * the same types, or reading fails or the fields get swapped.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeObject(roles);
		out.writeObject(name);
	}

	/**
	 * Reads the three values in the order writeObject wrote them; a null roles or name comes back
	 * as null, because writeObject accepts null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		id = in.readInt();
		roles = (int[]) in.readObject();
		name = (String) in.readObject();
	}

}
}
