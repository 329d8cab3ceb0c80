package org.jsonmap;

/**
 * Turns an object holding a "$var" key into the value it stands for.
 */
public interface ValueResolver {
	/**
	 * Gets the whole object that holds the "$var" key, not that key's value alone.
	 */
	Object resolve(JSONObject obj);
}
