package receiver;

import com.samsung.android.knox.wkes.receiver.CoreReceiver;

public final class CoreReceiverMembersInjector implements e.a<CoreReceiver> {
    public final g.a.a<ReceiverCallback> callbackProvider;

    public CoreReceiverMembersInjector(g.a.a<ReceiverCallback> callback) {
        this.callbackProvider = callback;
    }

    public static e.a<CoreReceiver> create(g.a.a<ReceiverCallback> callback) {
        return new CoreReceiverMembersInjector(callback);
    }

    /**
     * As with the boot receiver: null throws, otherwise the callback is read from the provider on
     * each call.
     */
    @Override // e.a
    public void a(CoreReceiver instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.callback = this.callbackProvider.get();
    }
}
