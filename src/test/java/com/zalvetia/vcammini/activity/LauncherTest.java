/*
 * Checks that the app's launcher intent names RecordActivity, builds that activity to resumed,
 * then talks to its server on local port 7000. connect retries while the port refuses, the test
 * sends a KeepAlive frame, and readFrame splits the reply stream into frames of a decimal byte
 * length followed by a JSON object, skipping the state frames until the KeepAlive echo.
 */
package com.zalvetia.vcammini.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.activity.recording.RecordActivity;
import com.zalvetia.vcammini.view.menu.ViewMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The app as Android starts it: its launcher intent opens the record screen and its phone server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Rule
    public Device device = new Device();

    @Test
    public void launcherOpensRecordScreenWhoseJsonServerAnswersKeepAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RecordActivity.class.getName(), launch.getComponent().getClassName());

        // Setup drives the activity to resumed; its menu starts at level 0.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, launch).setup().get();
        assertEquals(0, ((ViewMenu) activity.findViewById(R.id.view_menu)).getActiveLevel());

        // The server binds in the background; the phone app frames each object as "<byte length>{...}".
        try (Socket socket = connect(7000)) {
            // A read timeout, so a missing answer fails the test instead of hanging it.
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            // 15 is the UTF-8 byte count of the object: brace, quoted KeepAlive (11), colon, 1,
            // brace.
            out.write("15{\"KeepAlive\":1}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The state burst sent on connect comes first, then the answer.
            String frame;
            do {
                frame = readFrame(socket.getInputStream());
            } while (!frame.contains("KeepAlive"));
            assertEquals("15{\"KeepAlive\":1}", frame);
        }
    }

    /**
     * Tries up to 101 times, 100 ms apart; only a refused connection is retried, and the last
     * refusal is rethrown.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return socket;
            } catch (ConnectException e) {
                socket.close();
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** One frame as it came: its decimal byte length and the object it counts. */
    private static String readFrame(InputStream in) throws Exception {
        StringBuilder length = new StringBuilder();
        // Digits up to the opening brace are the length; end of stream before it throws.
        for (int b; (b = in.read()) != '{'; ) {
            if (b < 0) throw new java.io.EOFException();
            length.append((char) b);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('{');
        // The length counts the brace already written, so "15{...}" reads 14 more bytes.
        for (int n = Integer.parseInt(length.toString()) - 1; n > 0; n--) {
            int b = in.read();
            if (b < 0) throw new java.io.EOFException();
            body.write(b);
        }
        // Returns the frame with its length prefix, so it can be compared whole.
        return length + body.toString(StandardCharsets.UTF_8.name());
    }
}
