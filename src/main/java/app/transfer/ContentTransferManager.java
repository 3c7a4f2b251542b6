package app.transfer;

import android.content.Context;

import app.logging.Logger;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects request headers and metadata and hands download requests to one ContentTransferManager2.
 */
public class ContentTransferManager
{
    public Map<String, String> headers;
    public Map<String, Object> metadata;
    public ContentTransferManager2 obj;
    public static String TAG = "WKES:ContentTransferManager";
    

    /**
     * 
     *   Constructor
     *Constructor will validate non-null argument conditions and throws if context or listener is null.*/
    
    public ContentTransferManager(Context context, long jobId, TransferListener listObj)
    {
        metadata = new HashMap<String, Object>();
        headers = new HashMap<String, String>();
        // The worker is built before the null check, so it exists even when the constructor then
        // throws.
        obj = new ContentTransferManager2(context, jobId, listObj);
        if (context == null || listObj == null)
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
     *Cancel the download initiated by the user.
     */
    public void cancel(String transferId)
    {
        obj.addTag(transferId);
    }
    /**
     * 
     *Start the download.
     */
    public void start(String downloadId, String url) throws MalformedURLException
    {
        // The "http" prefix also admits "https" and any other text beginning with "http". A null
        // url throws NullPointerException.
        if (url.startsWith("http") | url.startsWith("https"))
        {
            obj.applyHeaders(metadata, headers);
            obj.download(downloadId, url);
        }
        else
            throw new MalformedURLException();
    }
    
		public void setOption(String downloadid,String jobid)
		{	
		    obj.downloadSync(downloadid,jobid);
		}
}
