/*
 * Stand-in for Google Maps' BitmapDescriptorFactory. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
