/*
 * Controller that takes part in no jumps: handleJump ignores the response and always returns
 * false, so nothing is rendered or loaded here.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;

public class GoogleConversionTrackingController extends Controller {

    public GoogleConversionTrackingController(NavigationManager manager) {
        super(manager);
    }

    public boolean handleJump(final  CacheResponse response){
        return false;
    }

}
