/*
 * Decides how a link is opened, using the url_filter.filter_list rules from Config, and opens
 * external links through the system. filterUrl strips the fragment and query, normalizes the path
 * and runs it through every rule. handleExternalUrl fires a browsable VIEW intent and shows a
 * localized error dialog if that throws.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.TroposphereActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

public class UrlFilter {
        
    /**
     * Each entry holds a "match" map of exact, prefix or suffix tests plus either a "handler"
     * string or an "external" flag; the list is null when the config has none.
     */
    private final ArrayList<JSONObject> filterList;
    
    private final static String JUMP_APP_BROWSER = "app_browser";
    public final static String JUMP_OS_BROWSER = "os_browser";
    public final static String JUMP_INTERNAL = "internal";
    
    public UrlFilter() {
        filterList = (ArrayList<JSONObject>)Utils.getFromMap("url_filter.filter_list", Config.getAsMap());
    }
    
    /**
     * Returns JUMP_OS_BROWSER, JUMP_INTERNAL, or null when no rule matches. Each matching rule
     * overwrites the result, so the last match in the list wins.
     */
    public String filterUrl(String url) {
        url = Utils.removeFragment(url);
        url = Utils.removeParams(url);
        url = Utils.unifyPath(url);

        String retVal = null;
        
        if (filterList != null) {
            for (JSONObject obj: filterList) {
                // produces the resulting boolean
                boolean resh = true;
                
                HashMap<String, Object> map = (HashMap<String, Object>) obj.get("match");
                
                for(String key: map.keySet()) {
                    String val = (String)map.get(key);
                    // The rule value gets the same unifyPath normalization as the url before
                    // comparing.
                    val = Utils.unifyPath(val);
                    
                    switch (key) {
                    case "exact":
                        resh &= url.equals(val);
                        break;

                    case "prefix":
                        resh &= url.startsWith(val);
                        break;

                    case "suffix":
                        resh &= url.endsWith(val);
                        break;
                    }
                }
                
                if (resh) {
                    String handler = obj.optString("handler", null);
                    if (handler != null) {
                        switch (handler) {
                        // app_browser and os_browser both lead to the system browser, while any
                        // other handler name leads to internal handling.
                        case JUMP_APP_BROWSER:
                        case JUMP_OS_BROWSER:
                            retVal = JUMP_OS_BROWSER;
                            break;

                        // By default handlers jump internal
                        default:
                            retVal = JUMP_INTERNAL;
                        } // switch
                    } else if (obj.getBoolean("external") == true) {
                        retVal = JUMP_OS_BROWSER;
                    } else {
                        retVal = JUMP_INTERNAL;
                    }
                } // if (resh)
            } // for (JSONObject obj: filterList)
        } // if (filterList)

        return retVal;
    }
    
    /**
     * Catches any exception from parsing or starting the intent, not just a missing handler app.
     */
    public void handleExternalUrl(final String url) {
        try {
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            launch.addCategory(Intent.CATEGORY_BROWSABLE);

            TroposphereActivity.getActivity().startActivity(launch);
        } catch (Exception e) {
            AlertDialog alertDialog = new AlertDialog.Builder(TroposphereActivity.context).create();
            String info;
            // Picks the message in this order: mailto links first, then urls whose path ends in
            // .pdf ignoring case and query, then a generic text; each key is resolved through
            // Config.
            if (url.toLowerCase().startsWith("mailto:")) {
                info = "lang.error.android.email_activity_not_found";
            } else if (Utils.removeParams(Utils.removeFragment(url)).toLowerCase().endsWith(".pdf")) {
                info = "lang.error.android.pdf_activity_not_found";
            } else {
                info = "lang.error.android.activity_not_found";
            }
            alertDialog.setMessage(Config.getString(info));
            alertDialog.setTitle(Config.getString("lang.label.error"));
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, 
                Config.getString("lang.label.ok"), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                }
            );
            alertDialog.show();
        }
    }
}
