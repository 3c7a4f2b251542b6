/*
 * Dagger members injector for CoreReceiver, built like the boot receiver's injector, that fills
 * the receiver's callback field from the provider that ReceiverComponentImpl passes to create.
 */
package receiver;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.samsung.android.knox.wkes.receiver.CoreReceiver;

public final class CoreReceiverMembersInjector implements MembersInjector<CoreReceiver> {
    public final Provider<ReceiverCallback> callbackProvider;

    public CoreReceiverMembersInjector(Provider<ReceiverCallback> callback) {
        this.callbackProvider = callback;
    }

    public static MembersInjector<CoreReceiver> create(Provider<ReceiverCallback> callback) {
        return new CoreReceiverMembersInjector(callback);
    }

    @Override // MembersInjector
    public void injectMembers(CoreReceiver instance) {
        // A null receiver fails fast, before the provider is queried.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.callback = this.callbackProvider.get();
    }
}
