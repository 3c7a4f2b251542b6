package receiver;

import com.samsung.android.knox.wkes.receiver.BootCompletedReceiver;

public final class BootCompletedReceiverMembersInjector implements e.a<BootCompletedReceiver> {
    public final g.a.a<ReceiverCallback> callbackProvider;

    public BootCompletedReceiverMembersInjector(g.a.a<ReceiverCallback> callback) {
        this.callbackProvider = callback;
    }

    public static e.a<BootCompletedReceiver> create(g.a.a<ReceiverCallback> callback) {
        return new BootCompletedReceiverMembersInjector(callback);
    }

    /**
     * Sets the receiver's callback from the provider; a null instance throws NullPointerException
     * before the provider is queried.
     */
    @Override // e.a
    public void a(BootCompletedReceiver instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.callback = this.callbackProvider.get();
    }
}
