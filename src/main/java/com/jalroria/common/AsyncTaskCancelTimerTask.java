/*
 * Acts as a timeout for an AsyncTask. Once started, the countdown checks the task on each tick and
 * stops itself early when the task is null, cancelled or finished. If the full duration passes
 * while the task is still pending or running, onFinish cancels it.
 */
package com.jalroria.common;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

public class AsyncTaskCancelTimerTask extends CountDownTimer {
    static final String TAG = AsyncTaskCancelTimerTask.class.getSimpleName();

    private AsyncTask task;

    private boolean mayInterruptIfRunning;

    /**
     * Leaves mayInterruptIfRunning false, so a running task is only flagged as cancelled, not
     * interrupted.
     */
    private AsyncTaskCancelTimerTask(AsyncTask task, long durationInMs, long tickIntervalInMs){
        super(durationInMs, tickIntervalInMs);
        this.task = task;
    }

    public AsyncTaskCancelTimerTask(AsyncTask task, long durationInMs, long tickIntervalInMs, boolean mayInterruptIfRunning){
        super(durationInMs, tickIntervalInMs);
        this.task = task;
        this.mayInterruptIfRunning = mayInterruptIfRunning;
    }

    @Override public void onTick(long millisUntilFinished) {
        Log.d(TAG, "onTick..");

        if( task == null ) {
            cancel();
            return;
        }

        if( task.isCancelled()){
            cancel();
        }

        if( task.getStatus() == AsyncTask.Status.FINISHED ) {
            cancel();
        }
    }

    /**
     * Any exception from the status check or the cancel call is caught and printed inside this
     * callback.
     */
    @Override public void onFinish() {
        Log.d(TAG, "onTick..");

        if( task == null || task.isCancelled()) {
            return;
        }

        try {
            if( task.getStatus() == AsyncTask.Status.FINISHED ) {
                return;
            }

            if( task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(mayInterruptIfRunning); // task is being executed
            }
        } catch( Exception e) {
            e.printStackTrace();
        }


    }
}
