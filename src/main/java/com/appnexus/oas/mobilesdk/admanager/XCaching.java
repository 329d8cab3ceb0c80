/*
 * A lazily created shared holder for a list of LinearAdModel entries and one AdModel, both public
 * and changed directly by callers.
 */
package com.appnexus.oas.mobilesdk.admanager;

import com.appnexus.oas.mobilesdk.model.AdModel;
import com.appnexus.oas.mobilesdk.model.LinearAdModel;

import java.util.ArrayList;

public class XCaching {
    private static XCaching cachInstance;
    
    public ArrayList<LinearAdModel> linearAdModelArrayList=new ArrayList<LinearAdModel>();
    public AdModel adModel=new AdModel();
    public static XCaching getInstance(){
        if(cachInstance == null){
            cachInstance = new XCaching();
        }
        return cachInstance;
    }
    
    /**
     * Empties only the list; adModel keeps its current value.
     */
    public void clear()
    {
    	linearAdModelArrayList.clear();
    }
  

}
