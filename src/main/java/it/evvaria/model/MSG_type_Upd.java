/*
 * Carries an update message as a numeric message type plus an array of Data entries. Each entry
 * holds an id, name, enabled flag, event text, a notify counter, a measured time and a nested
 * Layout of display and electrical strings. Every method only reads or replaces one field, so
 * nothing is validated or copied, and arrays and nested objects are shared by reference. Data and
 * Layout are inner classes, so each instance is tied to an enclosing MSG_type_Upd, and Java
 * serialization writes that enclosing object along with it.
 */
package it.evvaria.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared on this outer class, so Java derives one from the class
 * structure, and changing its fields changes that value.
 */
public class MSG_type_Upd implements Serializable {

int message_type;
/**
 * Null until setData runs; getData hands back the same array, so a caller that edits its elements
 * edits this message.
 */
Data data[];

public Data[] getData() {
return data;
}

public int getMessage_type() {
return message_type;
}

public void setData(Data[] data) {
this.data = data;
}

public void setMessage_type(int message_type) {
this.message_type = message_type;
}


/**
 * Needs an enclosing MSG_type_Upd to be created, for example msg.new Data(), because it is not
 * static.
 */
public class Data implements Serializable{

private static final long serialVersionUID = 1L;

boolean enabled;
String event;
int id;
Layout layout;
String name;
int notifyCount;
/**
 * Stored as a long with no unit fixed here; an unset value reads 0.
 */
long time_measured;



public String getEvent() {
	return event;
}
public int getId() {
	return id;
}
public Layout getLayout() {
	return layout;
}
public String getName() {
	return name;
}
public int getNotifyCount() {
	return notifyCount;
}
public long getTime_measured() {
	return time_measured;
}
public boolean isEnabled() {
	return enabled;
}
public void setEnabled(boolean enabled) {
	this.enabled = enabled;
}
public void setEvent(String event) {
	this.event = event;
}
public void setId(int id) {
	this.id = id;
}
public void setLayout(Layout layout) {
	this.layout = layout;
}
public void setName(String name) {
	this.name = name;
}
public void setNotifyCount(int notifyCount) {
	this.notifyCount = notifyCount;
}
public void setTime_measured(long time_measured) {
	this.time_measured = time_measured;
}

}

/**
 * Electrical readings such as voltage, current and power_factor are kept as strings, so a caller
 * doing arithmetic must parse them first; layout_type is the only numeric field.
 */
public class Layout implements Serializable{

String apparent_power;
String bg_color;
String current;
String image;
int layout_type;
String power_factor;
String tag_name;
String text;
String text_color;
String voltage;

public String getApparent_power() {
	return apparent_power;
}
public String getBg_color() {
	return bg_color;
}
public String getCurrent() {
	return current;
}
public String getImage() {
	return image;
}
public int getLayout_type() {
	return layout_type;
}
public String getPower_factor() {
	return power_factor;
}

public String getTag_name() {
	return tag_name;
}
public String getText() {
	return text;
}
public String getText_color() {
	return text_color;
}
public String getVoltage() {
	return voltage;
}
public void setApparent_power(String apparent_power) {
	this.apparent_power = apparent_power;
}
public void setBg_color(String bg_color) {
	this.bg_color = bg_color;
}
public void setCurrent(String current) {
	this.current = current;
}
public void setImage(String image) {
	this.image = image;
}
public void setLayout_type(int layout_type) {
	this.layout_type = layout_type;
}
public void setPower_factor(String power_factor) {
	this.power_factor = power_factor;
}

public void setTag_name(String tag_name) {
	this.tag_name = tag_name;
}
public void setText(String text) {
	this.text = text;
}
public void setText_color(String text_color) {
	this.text_color = text_color;
}
public void setVoltage(String voltage) {
	this.voltage = voltage;
}

}

}
