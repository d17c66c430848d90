// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback), which no reachable registry serves.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
