package com.zalvetia.vcammini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManagerGlobal;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import com.zalvetia.vcammini.system.MachineState;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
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
@Config(shadows = {StartRun.HostUsbManager.class, StartRun.HostInput.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure f : result.getFailures()) System.out.println("failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Keeps the connection the app opens, so that the MCU's bytes can reach it. */
    @Implements(UsbManager.class)
    public static class HostUsbManager extends ShadowUsbManager {
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }

    /** The input system: injected events go to the foreground activity's window on the main thread. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class HostInput extends ShadowInputManagerGlobal {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
            if (event instanceof KeyEvent) {
                new Handler(Looper.getMainLooper()).post(() -> deliver((KeyEvent) event));
            }
            return true;
        }
    }

    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** As on the device, a key press takes the window out of touch mode before it is delivered. */
    private static void deliver(KeyEvent event) {
        if (stack.isEmpty()) return;
        View decor = stack.peek().get().getWindow().getDecorView();
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "ensureTouchMode",
                ClassParameter.from(boolean.class, false));
        decor.dispatchKeyEvent(event);
    }

    /** Prints what the app wrote to the MCU since the last look (the pipe is made anew per claimed interface). */
    private static void printMcuOutput() {
        UsbDeviceConnection c = HostUsbManager.opened;
        if (c == null) return;
        try {
            PipedInputStream in = ReflectionHelpers.getField(shadowOf(c), "outgoingDataPipedInputStream");
            if (in == null || in.available() == 0) return;
            byte[] buf = new byte[in.available()];
            int n = in.read(buf);
            StringBuilder sb = new StringBuilder("mcu>");
            for (int i = 0; i < n; i++) sb.append(String.format(" %02X", buf[i]));
            System.out.println(sb);
        } catch (Exception ignored) {
            // the app closed the connection
        }
    }

    @Test
    public void run() throws Exception {
        // The device keeps its SN in /data/sn; on this machine it lies in the build folder.
        ReflectionHelpers.setStaticField(MachineState.class, "mSnFile", new File("target/sn"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        System.out.println("activity " + stack.peek().get().getClass().getName());
        attachMcu(app);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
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
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            printMcuOutput();
            try {
                followActivities(app);
            } catch (RuntimeException e) {
                System.out.println("activity: " + e);
            }
            if (line == null || line.trim().isEmpty()) continue;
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
        Runtime.getRuntime().halt(0);
    }

    private String command(Application app, String[] w) throws Exception {
        switch (w[0]) {
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) return "key: unknown key " + w[1];
                deliver(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                deliver(new KeyEvent(KeyEvent.ACTION_UP, code));
                return "key " + w[1] + " to " + stack.peek().get().getClass().getSimpleName();
            }
            case "mcu": {
                byte[] data = new byte[w.length - 1];
                for (int i = 1; i < w.length; i++) data[i - 1] = (byte) Integer.parseInt(w[i], 16);
                UsbDeviceConnection c = HostUsbManager.opened;
                if (c == null) return "mcu: the app has not opened the MCU";
                shadowOf(c).writeIncomingData(data);
                return "mcu: " + data.length + " bytes to the app";
            }
            case "mount":
            case "unmount": {
                String action = w[0].equals("mount") ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED;
                Intent intent = new Intent(action, Uri.fromFile(new File(w[1])));
                // Robolectric registers the manifest's receivers by action alone, so a file: URI matches none of
                // them: the broadcast goes to each receiver the package manager resolves for it.
                for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    app.sendBroadcast(new Intent(intent).setClassName(app, r.activityInfo.name));
                }
                return action + " " + w[1];
            }
            case "shot": {
                View decor = stack.peek().get().getWindow().getDecorView();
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
        Activity before = stack.isEmpty() ? null : stack.peek().get();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            if (!stack.isEmpty()) stack.peek().pause().stop();
            open(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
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
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service " + cls.getName());
        } catch (ClassNotFoundException e) {
            System.out.println("no service " + intent.getComponent());
        }
    }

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

    /** The MCU: a CDC ACM device (vendor 1003, product 8482) plugged in, as on the board. */
    private static void attachMcu(Application app) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // a packet size of 1 hands each byte to the app as it arrives
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "mcu", 0, 50);
        config.setInterfaces(new UsbInterface[]{comm, data});
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 1003), ClassParameter.from(int.class, 8482),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "mcu"), ClassParameter.from(String.class, "mcu"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        UsbManager usb = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        System.out.println("usb attached MCU 1003/8482");
    }
}
