/*
 * Dagger factory that gets the ReceiverCallback from a ReceiverService on each get call.
 * ReceiverComponentImpl wraps it in DoubleCheck, so the service's result is reused after the first
 * call.
 */
package receiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.samsung.android.knox.wkes.receiver.ReceiverService;

public final class ReceiverCallbackFactory implements Factory<ReceiverCallback> {
    public final ReceiverService receiverService;

    public ReceiverCallbackFactory(ReceiverService service) {
        this.receiverService = service;
    }

    public static Factory<ReceiverCallback> create(ReceiverService service) {
        return new ReceiverCallbackFactory(service);
    }

    @Override
    public ReceiverCallback get() {
        ReceiverCallback provideCallback = this.receiverService.getCallback();
        // A null callback from the service throws NullPointerException here instead of being
        // injected.
        Preconditions.checkNotNull(provideCallback, "Cannot return null from a non-@Nullable @Provides method");
        return provideCallback;
    }
}
