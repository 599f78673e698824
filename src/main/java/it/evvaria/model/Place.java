/*
 * Holds a location as country, region, province and town names plus a woeid string. The
 * constructor sets all five fields, and each setter can replace one.
 */
package it.evvaria.model;

public class Place {


private String Country;
private String Region;
private String Province;
private String Town;
private String woeid;


/**
 * Arguments come in country, region, province, town, woeid order. Swapping two strings compiles
 * silently, because every parameter is a String.
 */
public Place(String country,String region, String province, String town, String woeid) {
	Region=region;
	Country=country;
	Province=province;
	Town=town;
	this.woeid=woeid;
}


public String getCountry() {
	return Country;
}

public String getProvince() {
	return Province;
}

public String getRegion() {
	return Region;
}

public String getTown() {
	return Town;
}

public String getWoeid() {
	return woeid;
}

public void setCountry(String country) {
	Country = country;
}

public void setProvince(String province) {
	Province = province;
}

public void setRegion(String region) {
	Region = region;
}

public void setTown(String town) {
	Town = town;
}

public void setWoeid(String woeid) {
	this.woeid = woeid;
}



}
