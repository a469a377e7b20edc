/*
 * Serializable wrapper around a String map, put into the Intent by GTConnectLaunch and read back
 * with getOrder.
 */
package mdd.libs.gtpos.connect;

import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

public class GTConnectOrder implements Serializable {

    public static final String TAG_SERIALIZABLE = "GTConnectOrder";
    static final long serialVersionUID = 42002;

    private HashMap<String, String> hashMap = new HashMap<>();

    /**
     * Copies the entries, so later changes to the caller's map don't reach the order.
     */
    public GTConnectOrder(HashMap<String, String> hashMap){
        this.hashMap.putAll(hashMap);
    }

    public static GTConnectOrder getOrder(Intent intent){
        if (intent == null) return null;
        return (GTConnectOrder) intent.getSerializableExtra(TAG_SERIALIZABLE);
    }

    /**
     * Returns the live internal map, not a copy.
     */
    public HashMap<String, String> getMap(){
        return this.hashMap;
    }
}
