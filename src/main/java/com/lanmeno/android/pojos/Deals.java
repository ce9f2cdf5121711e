/*
 * Keeps deals in a HashMap keyed by deal id and numbers each one by the map's size when it is
 * added. The list views copy the values or keys in the map's iteration order, not in the order the
 * deals were added.
 */
package com.lanmeno.android.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Deals implements Serializable{

	private static final long serialVersionUID = 222222222222222222L;
	private boolean hasChanged;
	private HashMap<String,Deal> deals = new HashMap<String,Deal>();
	
	public Deals(){}
	
	/**
	 * A deal whose id is already present replaces the old entry without growing the map. Example:
	 * after A and B are numbered 0 and 1, a new A gets 2, and the next deal C also gets 2.
	 */
	public void addDeal(Deal obj){
		obj.setOriginalPosition(deals.size()); 
		deals.put(obj.getDealID(), obj);
	}
	
	public Deal getDeal(String key){
		return deals.get(key);
	}
	
	public ArrayList<Deal> toArrayList(){
		return new ArrayList<Deal>(deals.values());
	}
	
	public ArrayList<String> toArrayListIds(){
		return new ArrayList<String>(deals.keySet());
	}
	
	public String toString(){
		StringBuilder str = new StringBuilder();
		str.append("DEALS:\t");
		for(String s:deals.keySet()){
			str.append(s+"(dealId): "+deals.get(s)+"\t");
		}
		return str.toString();
	}

	/**
	 * Returns the live map, so entries put through it skip addDeal's numbering.
	 */
	public HashMap<String, Deal> getDeals()
	{
		return deals;
	}//getDeals

	public void setDeals(HashMap<String,Deal> deals)
	{
		this.deals = deals;
	}//setDeals
}
