/*
 * Measures elapsed wall-clock time per path for debug logs. startProfile stores the current time
 * under the unified path, and profile logs the milliseconds since then with an action label,
 * keeping the start so that several steps can be timed from it. All three methods do nothing when
 * logging is disabled.
 */
package com.ralnotor.troposphere.utils;

import android.util.Log;

import java.util.HashMap;

/*
 * Profiler utility for android debugging
 *
 */
public class Profiler {
     
    private static HashMap<String, Long> map = new HashMap<String, Long>();
    
    private Profiler() {}
    
    public static void startProfile(String path) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }
        String fixedPath = Utils.unifyPath(path);
        map.put(fixedPath, System.currentTimeMillis());
    }
    
    public static void profile(String path, String action) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }
        String fixedPath = Utils.unifyPath(path);
        if (map.containsKey(fixedPath)) {
            long st = System.currentTimeMillis();
            st = (st - map.get(fixedPath));
            Log.e("PROFILE", String.format("[%20s] = %4d [%s]", action, st, fixedPath));
        }
    }
    
    /**
     * Removes the path exactly as given, without unifyPath, so it matches only keys passed in
     * unified form.
     */
    public static void clear(String path) {
        if (!Utils.isLoggingEnabled()) {
            return;
        }        
        map.remove(path);
    }
}
