package com.lanmeno.android.util;

import java.util.HashMap;

/**
 * Center coordinates of the cities the service runs in, keyed by "City, ST". Used for deals and
 * vouchers that arrive without a location.
 */
public class Locations {

    private static Locations instance;

    private HashMap<String, double[]> cities = new HashMap<String, double[]>();

    private Locations() {
        cities.put("Austin, TX", new double[]{30.2672, -97.7431});
    }

    public static Locations getInstance() {
        if (instance == null) {
            instance = new Locations();
        }
        return instance;
    }

    /**
     * {latitude, longitude}, or null for a city not in the table.
     */
    public double[] getLocation(String cityName) {
        return cities.get(cityName);
    }
}
