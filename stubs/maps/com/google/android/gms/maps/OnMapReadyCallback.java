// Stand-in for Google Maps (Play services), which this host lacks: only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
