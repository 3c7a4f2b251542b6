/*
 * Dagger members injector that sets a BootCompletedReceiver's callback field from the supplied
 * provider. ReceiverComponentImpl creates it through create and calls injectMembers for each
 * receiver handed to it.
 */
package receiver;

import dagger.MembersInjector;
import javax.inject.Provider;

import com.samsung.android.knox.wkes.receiver.BootCompletedReceiver;

public final class BootCompletedReceiverMembersInjector implements MembersInjector<BootCompletedReceiver> {
    public final Provider<ReceiverCallback> callbackProvider;

    public BootCompletedReceiverMembersInjector(Provider<ReceiverCallback> callback) {
        this.callbackProvider = callback;
    }

    public static MembersInjector<BootCompletedReceiver> create(Provider<ReceiverCallback> callback) {
        return new BootCompletedReceiverMembersInjector(callback);
    }

    @Override // MembersInjector
    public void injectMembers(BootCompletedReceiver instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on every injection; with the DoubleCheck provider from
        // ReceiverComponentImpl, each call returns the same callback.
        instance.callback = this.callbackProvider.get();
    }
}
