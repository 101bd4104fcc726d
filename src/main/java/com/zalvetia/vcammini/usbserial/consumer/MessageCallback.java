/*
 * Gives each consumer its own small pool so that read returns at once while treatMess runs on
 * worker threads.
 */
package com.zalvetia.vcammini.usbserial.consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class MessageCallback {
    private final ExecutorService threadPoolExecutor; //线程池

    protected MessageCallback(int queueSize){
        // Uses one core thread, and adds a second only once the queue of queueSize is full. So up
        // to two messages can run at once and may finish out of order. Anything beyond that is
        // rejected below and dropped.
        threadPoolExecutor = new ThreadPoolExecutor(
                1,
                (2),
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize));
    }

    void treatMessAsync(final byte... mess){
        try{
            threadPoolExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    treatMess(mess);
                }
            });
        }catch (RejectedExecutionException e){}
    }
    protected abstract void treatMess(byte... mess);
}
