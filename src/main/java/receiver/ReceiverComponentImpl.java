/*
 * Wires a single ReceiverCallback, taken from a ReceiverService, into the boot receiver, the core
 * receiver and the retry worker. The builder supplies the service, or a new default one, and the
 * constructor runs initialize, so every injector exists before any inject method is called. All
 * three injectors share one DoubleCheck provider and therefore get the same callback instance.
 */
package receiver;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import com.samsung.android.knox.wkes.receiver.BootCompletedReceiver;
import com.samsung.android.knox.wkes.receiver.CoreReceiver;
import com.samsung.android.knox.wkes.receiver.ReceiverService;
import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;

import app.fentenex.worker.WorkerMembersInjector;

public final class ReceiverComponentImpl implements ReceiverComponent {
    public Provider<ReceiverCallback> callbackProvider;
    public MembersInjector<BootCompletedReceiver> bootCompletedReceiverInjector;
    public MembersInjector<CoreReceiver> coreReceiverInjector;
    public MembersInjector<InternetConnectionRetryWorker> retryWorkerInjector;

    @Override
    public void injectRetryWorker(InternetConnectionRetryWorker worker) {
        this.retryWorkerInjector.injectMembers(worker);
    }

    @Override
    public void injectBootCompletedReceiver(BootCompletedReceiver receiver) {
        this.bootCompletedReceiverInjector.injectMembers(receiver);
    }

    @Override
    public void injectCoreReceiver(CoreReceiver receiver) {
        this.coreReceiverInjector.injectMembers(receiver);
    }

    /**
     * Builder whose receiverService may be set directly before build; if it is left null, build
     * creates a default ReceiverService.
     */
    public static final class ReceiverComponentBuilder {
        public ReceiverService receiverService;

        public ReceiverComponentBuilder() {
        }

        public ReceiverComponent build() {
            if (this.receiverService == null) {
                this.receiverService = new ReceiverService();
            }
            return new ReceiverComponentImpl(this);
        }
    }

    public final void initialize(ReceiverComponentBuilder builder) {
        // DoubleCheck caches the factory's first result, so later injections reuse that callback
        // instead of calling the service again.
        Provider<ReceiverCallback> provider = DoubleCheck.provider(ReceiverCallbackFactory.create(builder.receiverService));
        this.callbackProvider = provider;
        this.bootCompletedReceiverInjector = BootCompletedReceiverMembersInjector.create(provider);
        this.coreReceiverInjector = CoreReceiverMembersInjector.create(this.callbackProvider);
        this.retryWorkerInjector = WorkerMembersInjector.create(this.callbackProvider);
    }

    public static ReceiverComponentBuilder builder() {
        return new ReceiverComponentBuilder();
    }

    /**
     * Same as builder().build() with the default service.
     */
    public static ReceiverComponent create() {
        return builder().build();
    }

    public ReceiverComponentImpl(ReceiverComponentBuilder builder) {
        initialize(builder);
    }
}
