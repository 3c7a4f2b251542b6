/*
 * Dagger members injector that fills the receiver field of an InternetConnectionRetryWorker from
 * the provider it was created with. Each injection asks the provider again, and a null worker
 * makes it throw NullPointerException instead of injecting.
 */
package app.fentenex.worker;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;

import receiver.ReceiverCallback;

public final class WorkerMembersInjector implements MembersInjector<InternetConnectionRetryWorker> {
    public final Provider<ReceiverCallback> receiverCallbackProvider;

    public WorkerMembersInjector(Provider<ReceiverCallback> provider) {
        this.receiverCallbackProvider = provider;
    }

    public static MembersInjector<InternetConnectionRetryWorker> create(Provider<ReceiverCallback> provider) {
        return new WorkerMembersInjector(provider);
    }

    @Override
    public void injectMembers(InternetConnectionRetryWorker instance) {
        if (instance != null) {
            // Whether workers share one callback instance depends on the provider's own scoping.
            instance.receiver = this.receiverCallbackProvider.get();
            return;
        }
        throw new NullPointerException("Cannot inject members into a null reference");
    }
}
