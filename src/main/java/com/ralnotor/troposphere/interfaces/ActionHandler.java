/*
 * Callback contract: takes an action name with JSON data and returns a boolean.
 */
package com.ralnotor.troposphere.interfaces;

import org.jsonmap.JSONObject;

public interface ActionHandler {
	public boolean handleAction(String action, JSONObject data);
}
