/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker drawn as a dot of one hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
