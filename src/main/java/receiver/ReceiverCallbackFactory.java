package receiver;

import com.samsung.android.knox.wkes.receiver.ReceiverService;

public final class ReceiverCallbackFactory implements e.b.a<ReceiverCallback> {
    public final ReceiverService receiverService;

    public ReceiverCallbackFactory(ReceiverService service) {
        this.receiverService = service;
    }

    public static e.b.a<ReceiverCallback> create(ReceiverService service) {
        return new ReceiverCallbackFactory(service);
    }

    /**
     * Asks the service for a callback on every call; the result goes through a non-nullable check
     * before being returned.
     */
    @Override
    public ReceiverCallback get() {
        ReceiverCallback provideCallback = this.receiverService.getCallback();
        e.b.b_2.a(provideCallback, "Cannot return null from a non-@Nullable @Provides method");
        return provideCallback;
    }
}
