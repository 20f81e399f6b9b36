/*
 * Carries an error message string set at construction and read back through its getter.
 */
package com.lorberix;

public class LocationError {
	private String mError;
	
	public LocationError(String error) {
		mError = error;
	}
	
	public String getError() {
		return mError;
	}
}
