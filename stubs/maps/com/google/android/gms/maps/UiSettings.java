// Stand-in for Google Maps (Play services), which this host lacks: only what the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
