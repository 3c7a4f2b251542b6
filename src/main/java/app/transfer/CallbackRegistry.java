/*
 * Keeps a list of NetworkObserver objects and fans each finished network operation out to them: a
 * SUCCESS result goes to onSuccess, and any other result goes to onFailure with its code and HTTP
 * status.
 */
package app.transfer;

import com.samsung.android.knox.wkes.server.NetworkOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CallbackRegistry
{
    /**
     * The list is copy-on-write, so observers can be added or removed while dispatch iterates over
     * a snapshot.
     */
    public List<NetworkObserver> listeners = new CopyOnWriteArrayList<NetworkObserver>();

    public CallbackRegistry()
    {
        @SuppressWarnings("unused")
        List<String> list = new ArrayList<String>();
    }

    public void addListener(NetworkObserver observer)
    {
        // A duplicate by equals is ignored, so repeated registration still yields one callback per
        // dispatch.
        if (!listeners.contains(observer))
        {
            listeners.add(observer);
        }
    }

    public void removeListener(NetworkObserver observer)
    {
        listeners.remove(observer);
    }

    public void dispatch(NetworkOperation operation, NetworkOperation.ReturnCode result, int statusCode)
    {
        for (NetworkObserver observer : listeners)
        {
            if (result == NetworkOperation.ReturnCode.SUCCESS)
            {
                observer.onSuccess(operation);
            }
            else
            {
                observer.onFailure(operation, result, statusCode);
            }
        }
    }
}
