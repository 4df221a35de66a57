/*
 * Carries one place's address parts, from country down to premises and postal code, together with
 * its latitude, longitude and a formatted address line.
 */
package com.wiyun.game;

/**
 * A place's address.
 */
public class PlaceAddress {
	private String countryCode;
	private String countryName;
	private String adminArea;
	private String subAdminArea;
	private String locality;
	private String subLocality;
	private String streetNumber;
	private String route;
	private String premises;
	/**
	 * Primitive coordinates default to 0.0 until set, so an unset position cannot be told apart
	 * from 0,0.
	 */
	private double longitude;
	private double latitude;
	/**
	 * Kept apart from the separate parts, so setting one does not change the other.
	 */
	private String addressLine;
	private String postalCode;

	/**
	 * Returns the formatted address line.
	 */
	public String getAddressLine() {
		return addressLine;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setAddressLine(String addressLine) {
		this.addressLine = addressLine;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setSubLocality(String subLocality) {
		this.subLocality = subLocality;
	}

	public void setPremises(String premises) {
		this.premises = premises;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
