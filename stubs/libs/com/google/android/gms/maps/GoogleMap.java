// Stand-in for Google Maps' GoogleMap (no served version has MapFragment.getMap(), and the real map is drawn by the Play services renderer): keeps the camera and markers and lists them as text rows; tapping a marker row and then its info window row calls the app's listeners as the real map would.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout surface;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker infoWindowMarker;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(LinearLayout surface) {
        this.surface = surface;
        render();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        render();
    }

    public void setMapType(int type) {
        mapType = type;
        render();
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        render();
    }

    public void moveCamera(CameraUpdate update) {
        // Bounds only recentre the camera here and keep the current zoom, unlike Google Maps,
        // where a newLatLngBounds update also zooms so the whole box fits the view.
        if (update.bounds != null) {
            target = update.bounds.getCenter();
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        render();
    }

    /** The plain map has nothing to animate, so the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    private void markerTapped(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // Unconsumed taps centre the marker and open its info window, if it has a title.
        target = marker.getPosition();
        infoWindowMarker = marker.getTitle() == null ? null : marker;
        render();
    }

    private void render() {
        surface.removeAllViews();
        Context context = surface.getContext();
        surface.addView(row(context, String.format(Locale.US, "%s map at %.5f, %.5f, zoom %.1f%s",
                mapType == MAP_TYPE_NORMAL ? "Normal" : "Type " + mapType, target.latitude, target.longitude, zoom,
                myLocationEnabled ? ", my location on" : "")));
        for (final Marker marker : markers) {
            String label = marker.getTitle() != null ? marker.getTitle()
                    : String.format(Locale.US, "%.5f, %.5f", marker.getPosition().latitude, marker.getPosition().longitude);
            TextView markerRow = row(context, "\u25CF " + label);
            markerRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markerTapped(marker);
                }
            });
            surface.addView(markerRow);
            if (marker == infoWindowMarker) {
                TextView infoWindow = row(context, marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
                infoWindow.setBackgroundColor(Color.WHITE);
                infoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onInfoWindowClickListener != null) {
                            onInfoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                surface.addView(infoWindow);
            }
        }
    }

    private static TextView row(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(Color.DKGRAY);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        return row;
    }
}
