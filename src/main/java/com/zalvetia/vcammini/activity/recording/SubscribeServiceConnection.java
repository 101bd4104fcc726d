/*
 * A ServiceConnection holding a RecordActivity reference; Android calls onServiceConnected and
 * onServiceDisconnected on it when a binding made with it connects or is lost.
 */
package com.zalvetia.vcammini.activity.recording;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SubscribeServiceConnection implements ServiceConnection {

    private RecordActivity thiz;

    SubscribeServiceConnection(RecordActivity act){this.thiz = act;}

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
