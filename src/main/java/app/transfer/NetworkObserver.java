/*
 * Contract for objects told when a NetworkOperation succeeds or fails.
 */
package app.transfer;

import com.samsung.android.knox.wkes.server.NetworkOperation;

public interface NetworkObserver {

	void onSuccess(NetworkOperation tag);

	void onFailure(NetworkOperation tag, NetworkOperation.ReturnCode returnCodeName, int returnCode);
}
