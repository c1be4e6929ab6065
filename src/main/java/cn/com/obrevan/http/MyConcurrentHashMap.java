/*
 * ConcurrentHashMap that replaces null values with an empty string on put, instead of rejecting
 * them.
 */
package cn.com.obrevan.http;

import java.util.concurrent.ConcurrentHashMap;

public class MyConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = -8979465118755708713L;

	@Override  
    public V put(K key, V value) {  
        // ConcurrentHashMap throws NullPointerException for null values, so null is swapped for ""
        // first. The cast to V is unchecked. Null keys are still rejected by the superclass.
        value = (value==null) ? (V) "" : value;
        
        return super.put(key, value);  
    }  
}
