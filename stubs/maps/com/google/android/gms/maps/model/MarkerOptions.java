/*
 * Stand-in for Google Maps' MarkerOptions. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	public LatLng position;
	public BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(0);

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
