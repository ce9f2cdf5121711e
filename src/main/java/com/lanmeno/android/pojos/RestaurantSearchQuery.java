/*
 * Carries the radius, coordinates, time zone and school id for a restaurant search and turns them
 * into a JSON request body. equals and hashCode decide when two such searches count as the same.
 */
package com.lanmeno.android.pojos;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantSearchQuery {
	private double[] coords;
	private int radius;
	private String time_zone, school_id;
	private static final String SCHOOL_ID = "com.lanmeno.schoolID"; 

	public RestaurantSearchQuery(double[] coordinates, int rad, String t, String schID) {
		coords = coordinates;
		radius = rad;
		time_zone=t;
		school_id = schID;
	}

	  public String toString() {return String.format("%s %d; %s", coords, radius, time_zone);}

	  /**
	   * radius and time_zone are always sent. lat and lon are sent unless coords exactly equal the
	   * fixed pair below and school_id is non-empty, in which case UniversityId replaces them.
	   * school_id must not be null when that pair matches.
	   */
	  public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONObject locationObj = new JSONObject();
	    try {
	      try {
	    	obj.put("radius", radius);
	        obj.put("time_zone", time_zone);
	        if (coords[0] == 30.2871184 && coords[1] == -97.7417866) 
	        {
	        	if(school_id.equalsIgnoreCase(""))
	 	        {
	        		obj.put("lat", coords[0]);
	        		obj.put("lon", coords[1]);
	        	}
	 	        	else
	 	        		obj.put("UniversityId", school_id);
	        }
	   	    else
	   	     {
	   	    	obj.put("lat", coords[0]);
		        obj.put("lon", coords[1]);
	   	     } 
	      } catch (JSONException e) {
	    	  // On a put failure the partly built object is still returned. The outer catch also
	    	  // silences any other error, such as a short coords array.
	    	  e.printStackTrace();
	      } 
	    } catch (Throwable e) {
	    }
	    return obj;
	  }

	  /**
	   * Compares radius, both coordinates and time_zone ignoring case; school_id is ignored. Null
	   * coords on either side make the result false, and the short-circuit keeps the coords[1]
	   * comparison from running.
	   */
	  @Override
	  public boolean equals(Object o)
	  {
		boolean equals = true;
		if (o instanceof RestaurantSearchQuery)
		{
			RestaurantSearchQuery sq = ((RestaurantSearchQuery) o);
			equals = equals && (sq.radius == this.radius);
			equals = equals && (sq.coords != null && coords != null && sq.coords[0] == coords[0]);
			equals = equals && (sq.coords[1] == coords[1]);
			equals = equals && (sq.time_zone.equalsIgnoreCase(this.time_zone));
		}
		else
			equals &= (o == this);
		return equals;
	  }

	  @Override
	  public int hashCode()
	  {
		// Uses radius only, which equals also compares, so equal queries hash alike.
		return radius;
	  }
	  
	  public double[] getCoords() {
		return coords;
	}


	public void setCoords(double[] coords) {
		this.coords = coords;
	}

	public int getRadius() {
		return radius;
	}



	public void setRadius(int radius) {
		this.radius = radius;
	}

	public String getTime_zone() {
		return time_zone;
	}



	public void setTime_zone(String t) {
		this.time_zone = t;
	}
}
