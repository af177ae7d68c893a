/*
 * Stand-in for Google Maps' GoogleMap: keeps the polylines and markers it is given and draws them
 * on a plain view, fitted to the view; snapshot() hands over a Bitmap of that view. Camera moves
 * are kept but the drawing always shows the whole track. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the polylines and markers on a plain canvas with no map tiles, mapping latitude and
 * longitude to pixels in straight lines rather than the library's Mercator projection, and always
 * fits the whole track, so camera updates are kept but never move the drawing.
 */
public class GoogleMap {
	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public final List<PolylineOptions> polylines = new ArrayList<>();
	final List<MarkerOptions> markers = new ArrayList<>();
	CameraUpdate camera;
	boolean myLocationEnabled;
	final View view;

	GoogleMap(Context context) {
		view = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas, getWidth(), getHeight());
			}
		};
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		view.invalidate();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		view.invalidate();
	}

	/**
	 * Jumps at once, with no animation, unlike the library.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void clear() {
		polylines.clear();
		markers.clear();
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * The callback runs before snapshot returns, whereas the library delivers the snapshot later.
	 */
	public void snapshot(SnapshotReadyCallback callback) {
		int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawMap(new Canvas(bitmap), width, height);
		callback.onSnapshotReady(bitmap);
	}

	void drawMap(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (PolylineOptions line : polylines)
			for (LatLng point : line.points)
				builder.include(point);
		for (MarkerOptions marker : markers)
			builder.include(marker.position);
		if (builder.isEmpty())
			return;
		LatLngBounds bounds = builder.build();
		double spanLat = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-5);
		double spanLng = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-5);
		float margin = 20, scaleX = (float) ((width - 2 * margin) / spanLng), scaleY = (float) ((height - 2 * margin) / spanLat);
		float scale = Math.min(scaleX, scaleY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (PolylineOptions line : polylines) {
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			for (int i = 1; i < line.points.size(); i++) {
				LatLng a = line.points.get(i - 1), b = line.points.get(i);
				canvas.drawLine(x(a, bounds, scale, margin), y(a, bounds, scale, margin, height), x(b, bounds, scale, margin),
						y(b, bounds, scale, margin, height), paint);
			}
		}
		for (MarkerOptions marker : markers) {
			paint.setColor(Color.HSVToColor(new float[] { marker.icon.hue, 1, 1 }));
			canvas.drawCircle(x(marker.position, bounds, scale, margin), y(marker.position, bounds, scale, margin, height), 12, paint);
		}
	}

	private static float x(LatLng p, LatLngBounds b, float scale, float margin) {
		return margin + (float) (p.longitude - b.southwest.longitude) * scale;
	}

	private static float y(LatLng p, LatLngBounds b, float scale, float margin, int height) {
		return height - margin - (float) (p.latitude - b.southwest.latitude) * scale;
	}
}
