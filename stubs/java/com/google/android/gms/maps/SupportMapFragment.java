// Stand-in for Google Maps (served only as an AndroidX build, whose fragment is an AndroidX one):
// a support-library fragment that shows an empty view and hands its GoogleMap stand-in to the
// callback at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment holding one map; the map draws nothing, so the view is an empty frame.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Hands this fragment's map to callback, on the calling thread; the fragment must be attached. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(requireContext());
        }
        callback.onMapReady(map);
    }
}
