/*
 * WorkManager job that, on each run, sends a retry-enrollment action to the injected receiver. It
 * then decides whether WorkManager should run the job again. The WORKTYPE input picks the outcome:
 * SERVER_RETRY keeps retrying, while any other type finishes.
 */
package com.samsung.android.knox.wkes.worker;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.fentenex.context.ContextHolder;
import app.logging.Logger;
import receiver.ReceiverCallback;
import receiver.ReceiverComponentImpl;

import io.reactivex.Single;

public final class InternetConnectionRetryWorker extends RxWorker {
    public final String logTag;
    public ReceiverCallback receiver;

    public InternetConnectionRetryWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        logTag = "WKES:" + InternetConnectionRetryWorker.class.getSimpleName();
        // createWork dereferences receiver, which this class never assigns, so it relies on this
        // injection call to set it.
        ReceiverComponentImpl.create().injectRetryWorker(this);
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        Single<ListenableWorker.Result> result;
        Logger.info(this.logTag, "@createWork  workType: " + getInputData().getString("WORKTYPE"));
        this.receiver.handle(ContextHolder.getAppContext(), "ACTION_RETRY_ENROLLMENT");
        // Comparing from the constant side means a missing WORKTYPE (null) just counts as not a
        // server retry: NO_INTERNET and null both yield success.
        boolean isServerRetry = WORKTYPE.SERVER_RETRY.name().equals(getInputData().getString("WORKTYPE"));
        if (isServerRetry) {
            result = Single.just(ListenableWorker.Result.retry());
        } else {
            result = Single.just(ListenableWorker.Result.success());
        }
        return result;
    }
}
