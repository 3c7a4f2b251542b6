package app.fentenex.worker;

import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;

import receiver.ReceiverCallback;

/**
 * Throws on a null instance instead of skipping it, so a missing worker fails loudly at injection
 * time.
 */
public final class WorkerMembersInjector implements e.a<InternetConnectionRetryWorker> {
    public final g.a.a<ReceiverCallback> receiverCallbackProvider;

    public WorkerMembersInjector(g.a.a<ReceiverCallback> provider) {
        this.receiverCallbackProvider = provider;
    }

    public static e.a<InternetConnectionRetryWorker> create(g.a.a<ReceiverCallback> provider) {
        return new WorkerMembersInjector(provider);
    }

    @Override
    public void a(InternetConnectionRetryWorker instance) {
        if (instance != null) {
            // Reads the provider on every call, so each injected worker gets whatever the provider
            // returns at that moment.
            instance.receiverCallback = this.receiverCallbackProvider.get();
            return;
        }
        throw new NullPointerException("Cannot inject members into a null reference");
    }
}
