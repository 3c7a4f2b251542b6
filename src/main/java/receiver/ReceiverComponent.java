/*
 * Injection entry points that fill the callback dependency of the boot-completed receiver, the
 * core receiver and the internet-retry worker.
 */
package receiver;

import com.samsung.android.knox.wkes.receiver.BootCompletedReceiver;
import com.samsung.android.knox.wkes.receiver.CoreReceiver;
import com.samsung.android.knox.wkes.worker.InternetConnectionRetryWorker;

public interface ReceiverComponent {
    void injectBootCompletedReceiver(BootCompletedReceiver bootCompletedReceiver);

    void injectCoreReceiver(CoreReceiver coreReceiver);

    void injectRetryWorker(InternetConnectionRetryWorker internetConnectionRetryWorker);
}
