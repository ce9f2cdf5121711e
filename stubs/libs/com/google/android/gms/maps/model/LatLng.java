// Stand-in for Google Maps' LatLng (no served version has MapFragment.getMap(), and the real map is drawn by the Play services renderer): a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
