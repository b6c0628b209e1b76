/*
 * Runs tasks on a shared thread pool, either at once or after a delay. Delays are timed by a
 * Handler on a private HandlerThread. When a delay ends, DelayedRunnableRunner hands the task back
 * to the pool, so every task, delayed or not, runs on a pool thread. The constructor starts the
 * handler thread and builds the pool before any method can be called.
 */
package com.tortarix.mobile.async;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Processor {

    private ThreadPoolExecutor mThreadPool;
    private LinkedBlockingQueue<Runnable> mGlobalQueue;

    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 12;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private HandlerThread handlerThread = new HandlerThread("processor_poor_handler");
    private Handler handler;

    public ThreadPoolExecutor getThreadPool() {
        return mThreadPool;
    }

    public LinkedBlockingQueue<Runnable> getGlobalQueue() {
        return mGlobalQueue;
    }

    public Processor() {

        handlerThread.start();

        // wait until the handler thread has its looper
        while (handlerThread.getLooper() == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        handler = new Handler(handlerThread.getLooper());

        // Unbounded, so submitted tasks are queued rather than refused.
        mGlobalQueue = new LinkedBlockingQueue<Runnable>();
        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mGlobalQueue);
    }

    public void execute(Runnable command) {
        this.mThreadPool.execute(command);
    }
    
    /**
     * The delay is in milliseconds, as Handler.postDelayed takes it. The handler thread only waits
     * and never runs the command itself.
     */
    public void execute(Runnable command, long delay) {
    	this.handler.postDelayed(new DelayedRunnableRunner(this, command), delay);
    }

    /**
     * Same as execute; postDelayed likewise forwards to the delayed execute.
     */
    public void post(Runnable command) {
        this.execute(command);
    }
    
    public void postDelayed(Runnable command, long delay) {
    	this.execute(command, delay);
    }
    
    class DelayedRunnableRunner implements Runnable {

    	Processor processor;
		Runnable command;
    	
		public DelayedRunnableRunner(Processor processor, Runnable command) {
			super();
			this.processor = processor;
			this.command = command;
		}

		@Override
		public void run() {
			this.processor.execute(command);
		}
    	
    }
}
