package com.appnexus.oas.mobilesdk.listeners;

import android.graphics.Bitmap;

import com.appnexus.oas.mobilesdk.errorhandler.XAdException;

/** Interface for the download result:
 *  the bitmap on success, the exception on failure.
 */
public interface IFileDownloadListener {
    
  
    /**
     * Receives the decoded image once the download completes.
     */
    public void onDownloadSucceeded(Bitmap bitmapImage);
  
    /**
     * Receives the failure cause instead of a bitmap.
     */
    public void onDownloadFailed(XAdException e); 
    
    


}
