/*
 * Helpers for running small pieces of work off the main thread with RxJava. Each method subscribes
 * on the io scheduler, or on the trampoline scheduler when testMode is on, and delivers results on
 * the Android main thread. Errors go to CrashReporter unless the build override is enabled. Each
 * method returns the Disposable, which the caller can use to cancel.
 */
package com.teltarel.rxpharmacy.rx;

import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.logging.CrashReporter;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class RxHelper {
    private static boolean testMode;

    public static Disposable runCompletable(Action action) {
        // A null action schedules nothing and returns null instead of a Disposable.
        if (action == null) {
            return null;
        }
        return Completable.fromAction(action).subscribeOn(getSubscribeScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(emptyAction(), errorLogger());
    }

    /**
     * Same as runCompletable, but onComplete runs on the main thread after the action finishes.
     */
    public static Disposable runCompletableThen(Action action, Action onComplete) {
        if (action == null) {
            return null;
        }
        return Completable.fromAction(action).subscribeOn(getSubscribeScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(onComplete, errorLogger());
    }

    public static <T> Disposable runSingle(Callable<T> callable, Consumer<T> onSuccess) {
        return Single.fromCallable(callable).subscribeOn(getSubscribeScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, errorLogger());
    }

    private static Scheduler getSubscribeScheduler() {
        // Trampoline runs the work on the calling thread, so tests see results before the call
        // returns.
        return isTestMode() ? Schedulers.trampoline() : Schedulers.io();
    }

    private static Action emptyAction() {
        // runCompletable needs no completion callback, so this Action does nothing.
        return new Action() {
            @Override
            public void run() {
            }
        };
    }

    private static Consumer<Throwable> errorLogger() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                if (BuildInfo.isOverrideEnabled()) {
                    // With the override enabled, errors are dropped without being reported.
                    return;
                }
                CrashReporter.getInstance().report(throwable);
            }
        };
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
