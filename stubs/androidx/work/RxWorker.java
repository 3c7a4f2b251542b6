/*
 * Stand-in for androidx.work.RxWorker (work-rxjava2, not served): createWork gives a Single, and
 * startWork turns it into the real ListenableWorker's future.
 */
package androidx.work;

import android.content.Context;

import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;

public abstract class RxWorker extends ListenableWorker {
    public RxWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Single<ListenableWorker.Result> createWork();

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
        // Subscribes on the calling thread; androidx's RxWorker subscribes on
        // getBackgroundScheduler().
        createWork().subscribe(future::set, future::setException);
        return future;
    }
}
