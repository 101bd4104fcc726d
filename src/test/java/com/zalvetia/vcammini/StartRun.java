/*
 * A JUnit test run that doubles as a program: run() launches the app through its launcher intent,
 * attaches the MCU, then loops until "quit", each pass draining stdin lines that a daemon thread
 * queues, advancing the main looper by the wall-clock time elapsed, printing MCU output and
 * mirroring the activities and services the app started or finished. The static stack of activity
 * controllers is shared by open, followActivities, command and the HostInput front supplier, and
 * its top is the foreground activity. On quit the JVM is halted directly.
 */
package com.zalvetia.vcammini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDeviceConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start run: the app as Android would run it, with Robolectric as its host. The launcher activity is
 * built, the main looper is idled in step with the clock, and the host's part is read from stdin, one
 * command a line: key NAME, mcu HEX..., mount PATH, unmount PATH, shot FILE.png, quit. The MCU is a USB
 * device attached at start; what the app writes to it is printed as "mcu> HEX...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.HostUsbManager.class, Device.HostInput.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    // Runs the test through JUnitCore and prints each failure's trace. Since run halts the JVM on
    // quit, the exit status here is reached only when run ends by throwing.
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure f : result.getFailures()) System.out.println("failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Top is the foreground activity; open pushes, followActivities pops finished ones but never
    // the bottom one.
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();


    /** Prints what the app wrote to the MCU since the last look. */
    private static void printMcuOutput() {
        byte[] out = Device.mcuOutput();
        if (out.length == 0) return;
        StringBuilder sb = new StringBuilder("mcu>");
        // For a negative byte, %02X on a Byte prints the unsigned value, so bytes 0x01 and -85
        // print as "mcu> 01 AB".
        for (byte b : out) sb.append(String.format(" %02X", b));
        System.out.println(sb);
    }

    @Test
    public void run() throws Exception {
        // The device keeps its SN in /data/sn; on this machine it lies in the build folder.
        Device.keepSnIn(new File("target/sn"));
        // Lets HostInput find the current foreground activity, or null while none is open; set
        // before the first activity opens.
        Device.HostInput.front = () -> stack.isEmpty() ? null : stack.peek().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        System.out.println("activity " + stack.peek().get().getClass().getName());
        Device.attachMcu(app);
        System.out.println("usb attached MCU 1003/8482");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Blocks on stdin off the main loop; at end of input or on a read error it queues "quit"
        // so the loop ends. Daemon so it cannot keep the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // stdin closed
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long last = System.currentTimeMillis();
        while (true) {
            // The 20 ms timeout gives the loop a tick without input, so the looper, MCU output and
            // activity changes still progress.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            // Advances the looper clock by the real time since the last pass, so delayed posts run
            // when their time has come; a pass after one timeout moves it about 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            printMcuOutput();
            try {
                followActivities(app);
            } catch (RuntimeException e) {
                System.out.println("activity: " + e);
            }
            // Blank lines and timeouts only serve as a tick.
            if (line == null || line.trim().isEmpty()) continue;
            // Splits on runs of whitespace: "mcu 01  ff" gives mcu, 01, ff.
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("quit")) break;
                System.out.println(command(app, w));
            } catch (Exception e) {
                System.out.println(w[0] + ": " + e);
            }
        }
        System.out.println("quit");
        System.out.flush();
        // Halts without shutdown hooks, so threads the app started cannot keep the process alive.
        Runtime.getRuntime().halt(0);
    }

    // Returns the line to print for one command; w[0] is the command name.
    private String command(Application app, String[] w) throws Exception {
        switch (w[0]) {
            case "key": {
                // The name gets the KEYCODE_ prefix: "key ENTER" looks up KEYCODE_ENTER.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) return "key: unknown key " + w[1];
                View decor = stack.peek().get().getWindow().getDecorView();
                // Down then up, as one press, to the top activity's decor view.
                Device.deliver(decor, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                Device.deliver(decor, new KeyEvent(KeyEvent.ACTION_UP, code));
                return "key " + w[1] + " to " + stack.peek().get().getClass().getSimpleName();
            }
            case "mcu": {
                byte[] data = new byte[w.length - 1];
                // Each word is hex truncated to a byte: "ff" and "1ff" both give -1.
                for (int i = 1; i < w.length; i++) data[i - 1] = (byte) Integer.parseInt(w[i], 16);
                // Set by HostUsbManager once the app opens the device; null before that.
                UsbDeviceConnection c = Device.HostUsbManager.opened;
                if (c == null) return "mcu: the app has not opened the MCU";
                shadowOf(c).writeIncomingData(data);
                return "mcu: " + data.length + " bytes to the app";
            }
            case "mount":
            case "unmount": {
                // The path becomes a file: URI as the intent's data.
                String action = w[0].equals("mount") ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED;
                Intent intent = new Intent(action, Uri.fromFile(new File(w[1])));
                // Robolectric registers the manifest's receivers by action alone, so a file: URI matches none of
                // them: the broadcast goes to each receiver the package manager resolves for it.
                for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    // A copy per receiver, made explicit by class name so each receiver gets it.
                    app.sendBroadcast(new Intent(intent).setClassName(app, r.activityInfo.name));
                }
                return action + " " + w[1];
            }
            case "shot": {
                View decor = stack.peek().get().getWindow().getDecorView();
                // Fixed 800 by 600 frame; measuring and laying out exactly first gives the views a
                // size to draw at.
                Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
                decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 800, 600);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "shot " + w[1];
            }
            default:
                return "unknown command " + w[0];
        }
    }

    /** Starts what the app asked to start, and drops what it finished, printing the foreground activity. */
    private static void followActivities(Application app) {
        // Kept to print the foreground only when it changed.
        Activity before = stack.isEmpty() ? null : stack.peek().get();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Started intents without a component are skipped.
            if (next.getComponent() == null) continue;
            // The old top is paused and stopped before the new one is pushed, as the system orders
            // it.
            if (!stack.isEmpty()) stack.peek().pause().stop();
            open(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        // The new top is restarted and resumed in finally, even if destroying the finished one
        // throws; the exception then reaches run's catch.
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            try {
                stack.pop().pause().stop().destroy();
            } finally {
                stack.peek().restart().resume();
            }
        }
        if (!stack.isEmpty() && stack.peek().get() != before) {
            System.out.println("activity " + stack.peek().get().getClass().getName());
        }
    }

    /** Creates a started service and hands it the start command, as the system does. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Creates the service and delivers one start command with flags 0 and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service " + cls.getName());
        } catch (ClassNotFoundException e) {
            System.out.println("no service " + intent.getComponent());
        }
    }

    // Pushes a controller driven through setup, so the activity is resumed; an unknown class is
    // printed and nothing is pushed.
    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("no activity " + intent.getComponent());
        }
    }
}
