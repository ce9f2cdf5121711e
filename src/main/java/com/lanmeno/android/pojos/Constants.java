package com.lanmeno.android.pojos;

/**
 * Provides an interface for constants that don't belong
 * in other class files.
 */
public interface Constants {
	
	final String LOG = "com.lanmeno.android.log";
	
	/**
	 * Interface fields are implicitly static and final; fallback coordinate pair.
	 */
	final Double DEFAULT_LATITUDE = 30.2794888408268;
	final Double DEFAULT_LONGITUDE = -97.7425112453448;
	
}
