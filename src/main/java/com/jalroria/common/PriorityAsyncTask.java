package com.jalroria.common;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The executor the players and search screens run their tasks on, so that they run side by side
 * rather than one after another.
 */
public class PriorityAsyncTask {
	/**
	 * The platform's shared pool, so tasks given to it run side by side rather than queueing
	 * behind one another.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
