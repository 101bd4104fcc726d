/*
 * Abstract base for the app's activities. onCreate initialises the shared MachineState with the
 * application context, removes the title bar and disables the transition animation.
 * setContentView(int) calls the subclass's initViews right after inflation, so views are found
 * once the layout exists. Background work goes through asyncSubmit to a one-thread executor, and
 * stopAsync discards that executor and replaces it.
 */
package com.zalvetia.vcammini.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.zalvetia.vcammini.system.MachineState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseActivity extends Activity {
    protected final MachineState machineState = MachineState.getInstance();

    private ExecutorService singleExecutor;

    public BaseActivity()
    {
        singleExecutor = createExcutor();
    }


    private ExecutorService createExcutor()
    {
        // One core and one maximum thread with an unbounded queue run tasks strictly one at a
        // time, in order, and never reject them for lack of capacity.
        return new ThreadPoolExecutor(
                1, 1,0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        machineState.init(getApplicationContext());
        // Android requires window features to be requested before content is set. Subclasses must
        // call super.onCreate before their own setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);

    }


    @Override
    protected void onResume() {
        super.onResume();
        asyncSubmit(new Runnable() {
            @Override
            public void run() {

            }
        });

    }

    @Override
    protected void onDestroy()
    {
        singleExecutor.shutdown();
        super.onDestroy();
    }

    //override to disable quit
    @Override
    public void onBackPressed()
    {

    }

    protected void asyncSubmit(Runnable runnable)
    {
        singleExecutor.submit(runnable);
    }

    protected void stopAsync()
    {
        // shutdownNow interrupts the running task and drops the queued ones. A fresh executor is
        // created because a shut-down one rejects every later asyncSubmit.
        singleExecutor.shutdownNow();
        singleExecutor = createExcutor();
    }

    @Override
    public void setContentView (int layoutResID)
    {
        // initViews runs after inflation so findViewById can see the layout. Only this int
        // overload triggers it.
        super.setContentView(layoutResID);
        initViews();
    }

    protected abstract void initViews();

}
