/*
 * Collects OtherMerchant objects in a map keyed by merchant id and renders them as one
 * tab-separated line.
 */
package com.lanmeno.android.pojos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class OtherMerchants implements Serializable{

    private static final long	serialVersionUID	= 111111111111111111L;
	private HashMap<String, OtherMerchant> otherMerchants = new HashMap<String, OtherMerchant>();

    public void addOtherMerchant(OtherMerchant otherMerchant) {
        // A second merchant with the same id replaces the first. A merchant whose id was never set
        // is stored under a null key.
        otherMerchants.put(otherMerchant.getMerchantId(), otherMerchant);
    }

    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("DEALS:\t");
    	// Iteration follows HashMap order, not insertion order.
    	Iterator<String> keys = otherMerchants.keySet().iterator();
    	while(keys.hasNext()) {
    		String merchantId = keys.next();
    		sb.append(merchantId + "(merchantId): " + otherMerchants.get(merchantId) + "\t");
    	}
    	
    	return (sb.toString());
    }

    public HashMap<String, OtherMerchant> getOtherMerchants()
    {
        // Returns the live map, so callers' changes affect this object.
        return this.otherMerchants;
    }

}
