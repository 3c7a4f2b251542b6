/*
 * Receives a transfer job's start, byte progress, and final success or failure result.
 */
package app.transfer;

public interface TransferListener 
{
	public void onSuccess(ContentTransferResponseInfo info);
	public void onFailure(ContentTransferResponseInfo info);
	public void onProgress(long jobId, long bytesTransferred, long totalBytes);
	public void onStart(long jobId);
	
}
