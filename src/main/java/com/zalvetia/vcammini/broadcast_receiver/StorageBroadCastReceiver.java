/*
 * Hands storage media broadcasts to the shared MachineState on a background thread. Mount events
 * mark the path as mounted. Unmount, bad-removal, removed and eject events mark it unmounted. Each
 * event is queued and handled one at a time in arrival order.
 */
package com.zalvetia.vcammini.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageBroadCastReceiver extends BroadcastReceiver {

    private static final String TAG = "StorageBroadCastRecei";

    private MachineState machineState = MachineState.getInstance();
    private WifiManager wifiManager;
    /**
     * Has one thread and an unbounded queue, so submitted events are never rejected and a mount
     * and a later unmount for the same path cannot be reordered.
     */
    private ExecutorService singleExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // An intent with no data URI makes getData() return null and getPath() throw; the
                // exception is logged and that event is dropped.
                try {
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                        //mounted case
                        machineState.mount(intent.getData().getPath(), true);
                    } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
                                || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())
                                || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())
                                || Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                        //unmounted case
                        machineState.mount(intent.getData().getPath(), false);

                        // Only a plain unmount triggers the status recheck; the other three
                        // removal actions just clear the mounted flag.
                        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                            machineState.checkMountStatus(intent.getData().getPath());
                        }
                    }
                }
                catch (Exception e) {
                    Utils.e(e);
                }
            }
        });
    }
}
