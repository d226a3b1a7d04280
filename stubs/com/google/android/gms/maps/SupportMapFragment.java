// Stand-in for the Google Maps SDK (gms.maps) class SupportMapFragment; the real SDK needs the
// Google Play services app and a renderer. Its view is a plain light grey placeholder (no tiles);
// getMapAsync answers on the main looper once that view exists, and the map then reports loaded.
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

public class SupportMapFragment extends Fragment {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> _pending = new ArrayList<>();
    private GoogleMap _map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is a new map, as on a device: what the old view showed is gone with it.
        _map = new GoogleMap(this, inflater.getContext());
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe5e3df);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : _pending) {
            deliver(callback);
        }
        _pending.clear();
    }

    /** Call on the main thread. The map of the current view goes to every callback. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            _pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        _handler.post(() -> {
            // A view destroyed meanwhile: wait for the next one.
            if (getView() == null) {
                _pending.add(callback);
                return;
            }
            callback.onMapReady(_map);
            _handler.post(_map::load);
        });
    }
}
