/*
 * Carries one android.location.Location, set at construction and returned by its getter.
 */
package com.lorberix;

import android.location.Location;

public class LocationChanged {
	private Location mLocation;
	
	public LocationChanged(Location location) {
		mLocation = location;
	}
	
	public Location getLocation() {
		return mLocation;
	}
}
