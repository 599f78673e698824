/*
 * Holds saving figures: a Data with a totalSaving float and an array of _SavingServiceBees
 * entries. Each entry has numeric values, display names, an int color array and two flags.
 * Accessors only read or replace one field and share arrays by reference. Both nested classes are
 * inner, so each instance needs an enclosing SavingServiceBees, and Java serialization writes that
 * enclosing object too.
 */
package it.evvaria.model;

import java.io.Serializable;

public class SavingServiceBees implements Serializable{
	
public class Data implements Serializable{
	_SavingServiceBees savingServiceBees[];
	/**
	 * A float, while the per-entry values are doubles, so a total computed from entries loses
	 * precision when stored here.
	 */
	float totalSaving;
	
	
	public _SavingServiceBees[] getSavingServiceBees() {
		return savingServiceBees;
	}
	public float getTotalSaving() {
		return totalSaving;
	}
	public void setSavingServiceBees(_SavingServiceBees[] savingServiceBees) {
		this.savingServiceBees = savingServiceBees;
	}
	public void setTotalSaving(float totalSaving) {
		this.totalSaving = totalSaving;
	}
	
}
	
public class _SavingServiceBees implements Serializable{
	double beeValue;
	/**
	 * Stored and returned as is; this class fixes neither the array length nor what each element
	 * means.
	 */
	int color[];
	/**
	 * A double, so an integral id comes back as a value like 42.0 and must be cast for integer
	 * use.
	 */
	double id;
	String name;
	String prototypeName;
	double savingServiceDataValue;
	String short_name;
	boolean hasScenario;
	boolean savingServiceConfigured;
	
	
	public double getBeeValue() {
		return beeValue;
	}
	public int[] getColor() {
		return color;
	}
	public double getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getPrototypeName() {
		return prototypeName;
	}
	public double getSavingServiceDataValue() {
		return savingServiceDataValue;
	}
	public String getShort_name() {
		return short_name;
	}
	public boolean isHasScenario() {
		return hasScenario;
	}
	public boolean isSavingServiceConfigured() {
		return savingServiceConfigured;
	}
	public void setBeeValue(double beeValue) {
		this.beeValue = beeValue;
	}
	public void setColor(int[] color) {
		this.color = color;
	}
	public void setHasScenario(boolean hasScenario) {
		this.hasScenario = hasScenario;
	}
	public void setId(double id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPrototypeName(String prototypeName) {
		this.prototypeName = prototypeName;
	}
	public void setSavingServiceConfigured(boolean savingServiceConfigured) {
		this.savingServiceConfigured = savingServiceConfigured;
	}
	public void setSavingServiceDataValue(double savingServiceDataValue) {
		this.savingServiceDataValue = savingServiceDataValue;
	}
	public void setShort_name(String short_name) {
		this.short_name = short_name;
	}
	
	
}

/**
 * Package-private and null until setData runs.
 */
Data data;

public Data getData() {
	return data;
}

public void setData(Data data) {
	this.data = data;
}

}
