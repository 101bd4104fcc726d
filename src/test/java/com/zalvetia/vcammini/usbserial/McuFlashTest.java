package com.zalvetia.vcammini.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.zalvetia.vcammini.Device;
import com.zalvetia.vcammini.system.CH32Programmer;
import com.zalvetia.vcammini.system.MCUConnector;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The CH32 boot loader plugged in: USBConnectReceiver has CH32Programmer flash chmcu.bin over bulk
 * transfers to a fake boot loader that keeps what is written and checks what is verified. The Atmel
 * one gets avrmcu.bin from MCUProgrammer over control transfers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = McuFlashTest.Ch32Boot.class)
public class McuFlashTest {

    /** The CH32 boot loader behind the connection: commands in 64-byte packets, 2-byte answers. */
    @Implements(UsbDeviceConnection.class)
    public static class Ch32Boot extends ShadowUsbDeviceConnection {
        static final List<Integer> commands = new CopyOnWriteArrayList<>();
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static final ByteArrayOutputStream verified = new ByteArrayOutputStream();
        private final byte[] answer = new byte[2];

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                System.arraycopy(answer, 0, buffer, 0, Math.min(length, 2));
                return Math.min(length, 2);
            }
            int cmd = buffer[0] & 0xFF, n = buffer[1];
            commands.add(cmd);
            answer[0] = buffer[0];
            answer[1] = 0;
            if (cmd == 0x80) {
                // program: the chunk goes to flash after what is there
                written.write(buffer, 4, n);
            } else if (cmd == 0x84) {
                // verify: the chunk is compared with flash at the same place; 1 marks a mismatch
                byte[] flash = written.toByteArray();
                int at = verified.size();
                verified.write(buffer, 4, n);
                boolean same = at + n <= flash.length && Arrays.equals(
                        Arrays.copyOfRange(flash, at, at + n), Arrays.copyOfRange(buffer, 4, 4 + n));
                answer[1] = (byte) (same ? 0 : 1);
            }
            return length;
        }
    }

    /**
     * The Atmel boot loader, programmed by MCUProgrammer with control transfers: download 1, upload
     * 2, get status 3 (state in byte 4: 2 idle, 10 error), clear status 4. The first command ends in
     * the error state, which only a clear status leaves (after 50 polls it gives up, so that a
     * programmer that never clears fails the test instead of hanging it).
     */
    @Implements(UsbDeviceConnection.class)
    public static class AtmelBoot extends Ch32Boot {
        static final byte[] flash = new byte[4096];
        static int state = 2, errorPolls = 0, cleared = 0;
        static boolean failNext = true;

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 1) {
                state = failNext ? 10 : 2;
                failNext = false;
                // a chunk: 64-byte header with the big-endian start offset in bytes 2 and 3, then the data
                if (length > 64 && buffer[0] == 1)
                    System.arraycopy(buffer, 64, flash, ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF), length - 64);
            } else if (request == 2) {
                System.arraycopy(flash, index, buffer, 0, length);
            } else if (request == 3) {
                if (state == 10 && ++errorPolls == 50) state = 2;
                buffer[4] = (byte) state;
            } else if (request == 4) {
                state = 2;
                cleared++;
            }
            return length;
        }
    }

    @Rule
    public Device device = new Device();

    @Test
    @Config(shadows = AtmelBoot.class)
    public void atmelBootDeviceLeftInAnErrorStateIsClearedAndGetsAvrmcuBin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] image;
        try (InputStream in = app.getAssets().open("avrmcu.bin")) {
            image = IOUtils.toByteArray(in);
        }
        Device.launch();

        Device.attach(app, MCUConnector.ATMEL_BOOT_VID, MCUConnector.ATMEL_BOOT_PID,
                new UsbInterface(0, 0, "boot", UsbConstants.USB_CLASS_APP_SPEC, 0, 0));
        Device.waitFor(() -> Arrays.equals(image, Arrays.copyOf(AtmelBoot.flash, image.length)));
        assertEquals(1, AtmelBoot.cleared);
    }

    @Test
    public void ch32BootDeviceGetsChmcuBinWrittenThenVerified() throws Exception {
        Ch32Boot.commands.clear();
        Ch32Boot.written.reset();
        Ch32Boot.verified.reset();
        Application app = RuntimeEnvironment.getApplication();
        byte[] image;
        try (InputStream in = app.getAssets().open("chmcu.bin")) {
            image = IOUtils.toByteArray(in);
        }
        Device.launch();

        // the programmer takes endpoint 5 of interface 0 for writes and endpoint 4 for reads
        UsbInterface boot = new UsbInterface(0, 0, "boot", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        UsbEndpoint[] eps = new UsbEndpoint[6];
        for (int i = 0; i < 4; i++) eps[i] = new UsbEndpoint(0x03 + i, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        eps[4] = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        eps[5] = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        boot.setEndpoints(eps);
        Device.attach(app, CH32Programmer.VID, CH32Programmer.PID, boot);
        Device.waitFor(() -> Ch32Boot.commands.contains(0x85));

        // image padded with 256 zeros; start, writes, end, verifies, and the done only after all matched
        byte[] expected = Arrays.copyOf(image, image.length + 256);
        assertArrayEquals(expected, Ch32Boot.written.toByteArray());
        assertArrayEquals(expected, Ch32Boot.verified.toByteArray());
        int chunks = (expected.length + 59) / 60;
        List<Integer> cmds = Ch32Boot.commands;
        assertEquals(2 * chunks + 3, cmds.size());
        assertEquals(0x81, (int) cmds.get(0));
        for (int i = 1; i <= chunks; i++) assertEquals(0x80, (int) cmds.get(i));
        assertEquals(0x83, (int) cmds.get(chunks + 1));
        for (int i = chunks + 2; i < 2 * chunks + 2; i++) assertEquals(0x84, (int) cmds.get(i));
        assertEquals(0x85, (int) cmds.get(2 * chunks + 2));
    }
}
