// Stand-in for Google Maps' MapFragment (no served version has MapFragment.getMap(), and the real map is drawn by the Play services renderer): a plain map-coloured panel listing the camera and the markers as text.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MapFragment extends Fragment {
    private static final int MAP_BACKGROUND = 0xFFE5E3DF;

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout surface = new LinearLayout(inflater.getContext());
        surface.setOrientation(LinearLayout.VERTICAL);
        surface.setBackgroundColor(MAP_BACKGROUND);
        map = new GoogleMap(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Null until the fragment's view has been created, as with the real map. */
    public GoogleMap getMap() {
        return map;
    }
}
