// Stand-in for Google Maps (Play services), which this host lacks: only what the app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A plain map: markers are views on this fragment's view; see GoogleMap. */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    /** Hands the map to the callback, on the main thread, once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null) {
            return;
        }
        for (final OnMapReadyCallback callback : pending) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
        pending.clear();
    }
}
