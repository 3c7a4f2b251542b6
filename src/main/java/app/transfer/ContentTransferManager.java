package app.transfer;

import android.content.Context;

import app.logging.Logger;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects request headers and metadata and hands download requests to one ContentTransferWorker.
 */
public class ContentTransferManager
{
    public Map<String, String> headers;
    public Map<String, Object> metadata;
    public ContentTransferWorker worker;
    public static String TAG = "WKES:ContentTransferManager";
    

    /**
     * 
     *   Constructor
     *Constructor will validate non-null argument conditions and throws if context or listener is null.*/
    
    public ContentTransferManager(Context context, long jobId, TransferListener listener)
    {
        metadata = new HashMap<String, Object>();
        headers = new HashMap<String, String>();
        // The worker is built before the null check, so it exists even when the constructor then
        // throws.
        worker = new ContentTransferWorker(context, jobId, listener);
        if (context == null || listener == null)
        {
            Logger.debug(TAG, "ContentTransferManager: Invalid Input");
            throw new RuntimeException();
        }
        // A negative jobId is only logged, and construction continues.
        if (jobId < 0)
            Logger.debug(TAG, "job id cannot be less than 0");
    }
    /**
     * 
     *Adds header to the backend domain request.
     *Headers added to this object , will be attached to the request only.*/
   
    public void addHeader(String key, String value)
    {
        // Invalid pairs are logged and dropped. A repeated key replaces the earlier value.
        if (key == null || key.isEmpty() || value == null)
        {
            Logger.debug(TAG, "addHeader: Invalid Input");
        }
        else
            headers.put(key, value);
    }
    /**
     * 
     *Asks for the response header of this name to be passed back in the result's extras.
     */
    public void addTag(String tag)
    {
        worker.addTag(tag);
    }
    /**
     * 
     *Start the download.
     */
    public void start(String filePath, String url) throws MalformedURLException
    {
        // The "http" prefix also admits "https" and any other text beginning with "http". A null
        // url throws NullPointerException.
        if (url.startsWith("http") | url.startsWith("https"))
        {
            worker.applyHeaders(metadata, headers);
            worker.download(filePath, url);
        }
        else
            throw new MalformedURLException();
    }
    
		public void fetchHeaders(String url,String filePath)
		{	
		    worker.fetchHeaders(url,filePath);
		}
}
