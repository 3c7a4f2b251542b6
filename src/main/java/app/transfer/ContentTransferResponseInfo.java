/*
 * Holds one transfer job's id and integer status, plus an optional Bundle of extras that stays
 * null until setExtras supplies one; logInfo writes the id and status to the debug log.
 */
package app.transfer;

import android.os.Bundle;

import app.logging.Logger;

public class ContentTransferResponseInfo {
	public long jobId;
	public Bundle extras;
	public static String TAG="WKES:ContentTransferManagerResponseInfo";
	public int status;
	public ContentTransferResponseInfo(long jobId,int status)
	{
	    this.jobId=jobId;
		this.status=status;
		this.extras=null;
		
	}
	public Bundle getExtras()
	{
	   return extras;
	}
	public void logInfo()
	{
	  Logger.debug(TAG,"jobIdRef: "+ jobId+" status: "+status);
	}
	public void setExtras(Bundle extras)
	{
	 this.extras=extras;
	}
}
