// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap), which no reachable registry serves.
// It draws no map: its view lists the markers and the camera position as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final TextView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng cameraTarget;
	private float cameraZoom;

	GoogleMap(TextView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		show();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		show();
	}

	/**
	 * The public GoogleMap has no method that lists markers; this stub hands back its own list of
	 * every marker added.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		for (Marker marker : markers) {
			text.append(marker.getTitle()).append(": ").append(marker.getPosition()).append('\n');
		}
		if (cameraTarget != null) {
			text.append("Camera: ").append(cameraTarget).append(", zoom ").append(cameraZoom);
		}
		view.setText(text);
	}
}
