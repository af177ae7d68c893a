/*
 * Stand-in for Google Maps' PolylineOptions. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
	public final List<LatLng> points = new ArrayList<>();
	public float width = 10;
	public int color = 0xFF000000;
	public boolean geodesic;

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/**
	 * Only stored: lines are still drawn straight, unlike the library's great-circle lines.
	 */
	public PolylineOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}
}
