package com.zalvetia.vcammini.filegene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvetia.vcammini.activity.Vars;
import com.zalvetia.vcammini.libstream.AvcSession;
import com.zalvetia.vcammini.system.StorageDriver;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recordings through MediaGene's container as RecordActivity drives it: started as
 * RecordButtonPressedAction starts it, fed through its FrameReceiver, written by native-lib.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private static final byte[] SPS_PPS = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80,
			(byte) 0xbf, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };
	private static final byte[] IDR = { 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xa0 };
	private static final byte[] P = { 0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03 };
	/** One ADTS AAC-LC frame, 8 kHz mono: a 7-byte header and a 4-byte silent payload. */
	private static final byte[] AAC = { (byte) 0xff, (byte) 0xf1, 0x6c, 0x40, 1, 0x7f, (byte) 0xfc, 1, 0x18, 0x20, 7 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void loadNativeLib() {
		// RecordActivity loads it in its class init; the container relies on that.
		System.loadLibrary("native-lib");
	}

	@Test
	public void pausedRecordingEndsAsMp4WithTheFedSamples() throws Exception {
		File root = tmp.newFolder("usb"), backupRoot = tmp.newFolder("sd");
		List<File> stopped = new ArrayList<>();
		IMediaContainer container = MediaGene.getTheAviContainer();
		container.setCallback(new Callback() {
			@Override
			public void containerStoped(List<File> recordFiles, List<File> backupFiles) {
				stopped.addAll(recordFiles);
				stopped.addAll(backupFiles);
			}
		});
		try {
			Vars.CAMERA_MODE mode = Vars.CAMERA_MODE.SD_PAL;
			container.init(root, backupRoot, 960, 720, Vars.getEncodeFps(mode), SPS_PPS);
			AvcSession.StreamDataArrivedCall receiver = container.getFrameReceiver();
			File file = container.getRecordFile().get(0);
			long t = 1_000_000L;
			// ftyp + mdat header; then start codes become lengths and ADTS headers are dropped
			long length = 40 + feed(receiver, t, 6, 2);
			awaitLength(file, length);

			container.pause();
			receiver.videoArrived(P, P.length, false, false, t + 400);
			receiver.audioArrived(AAC, AAC.length, false, t + 400);
			container.resume();
			// after resume nothing is written before the next key frame
			length += feed(receiver, t + 2000, 3, 1);
			awaitLength(file, length);
			container.end();

			assertEquals(2, stopped.size());
			for (File f : stopped) {
				assertTrue(StorageDriver.isMp4StructureValid(f));
				Map<String, Integer> counts = sampleCounts(f);
				assertEquals(9, (int) counts.get("vide"));
				assertEquals(3, (int) counts.get("soun"));
			}
		} finally {
			container.end();
		}
	}

	@Test
	public void fullDiskReachesTheRecordingCallbackAsSpaceFull() throws Exception {
		CountDownLatch spaceFull = new CountDownLatch(1);
		boolean[] writeError = { false };
		IMediaContainer container = MediaGene.getTheAviContainer();
		container.setCallback(new Callback() {
			@Override
			public void onSpaceFull() {
				spaceFull.countDown();
			}

			@Override
			public void onWriteFileError() {
				writeError[0] = true;
			}
		});
		try {
			container.init(tmp.newFolder("usb"), null, 960, 720, 25, SPS_PPS);
			// The file name comes from the clock, so the segment's backup slot is opened on
			// /dev/full the way AviContainer.init opens its slots.
			Field last = AviMultiPartContainer.class.getDeclaredField("lastContainer");
			last.setAccessible(true);
			Method slotInit = AviContainer.class.getDeclaredMethod("init", int.class, String.class, int.class, int.class,
					int.class, byte[].class);
			slotInit.setAccessible(true);
			slotInit.invoke(last.get(container), 1, "/dev/full", 960, 720, 25, SPS_PPS);

			feed(container.getFrameReceiver(), 1_000_000L, 1, 0);
			assertTrue(spaceFull.await(10, TimeUnit.SECONDS));
			container.end();
			assertFalse(writeError[0]);
			assertTrue(StorageDriver.isMp4StructureValid(container.getRecordFile().get(0)));
		} finally {
			container.end();
		}
	}

	/**
	 * Feeds a key frame (SPS+PPS in front, as RecordButtonPressedAction sends it), then P frames
	 * every 40 ms and AAC frames every 128 ms from the same start. Returns the sample bytes.
	 */
	private static long feed(AvcSession.StreamDataArrivedCall receiver, long t, int videoFrames, int audioFrames) {
		byte[] key = new byte[SPS_PPS.length + IDR.length];
		System.arraycopy(SPS_PPS, 0, key, 0, SPS_PPS.length);
		System.arraycopy(IDR, 0, key, SPS_PPS.length, IDR.length);
		receiver.videoArrived(key, key.length, true, false, t);
		for (int i = 1; i < videoFrames; i++)
			receiver.videoArrived(P, P.length, false, false, t + 40 * i);
		for (int i = 0; i < audioFrames; i++)
			receiver.audioArrived(AAC, AAC.length, false, t + 128 * i);
		return key.length + (videoFrames - 1) * P.length + audioFrames * (AAC.length - 7);
	}

	/** The container writes on its own thread; waits until the file holds the fed samples. */
	private static void awaitLength(File file, long length) throws InterruptedException {
		for (int i = 0; i < 500 && file.length() < length; i++)
			Thread.sleep(20);
		assertEquals(length, file.length());
	}

	/** Sample count (stsz) per handler type of each trak in the file's moov. */
	private static Map<String, Integer> sampleCounts(File f) throws Exception {
		Map<String, Integer> counts = new HashMap<>();
		for (ByteBuffer trak : boxes(box(ByteBuffer.wrap(Files.readAllBytes(f.toPath())), "moov"), "trak")) {
			ByteBuffer mdia = box(trak, "mdia");
			ByteBuffer hdlr = box(mdia, "hdlr");
			String handler = new String(new byte[] { hdlr.get(8), hdlr.get(9), hdlr.get(10), hdlr.get(11) }, "US-ASCII");
			counts.put(handler, box(box(box(mdia, "minf"), "stbl"), "stsz").getInt(8));
		}
		return counts;
	}

	private static ByteBuffer box(ByteBuffer parent, String type) {
		return boxes(parent, type).get(0);
	}

	/** Payloads of the child boxes of the given type. */
	private static List<ByteBuffer> boxes(ByteBuffer parent, String type) {
		List<ByteBuffer> found = new ArrayList<>();
		for (int at = 0; at + 8 <= parent.limit();) {
			int size = parent.getInt(at);
			byte[] name = new byte[4];
			for (int i = 0; i < 4; i++)
				name[i] = parent.get(at + 4 + i);
			if (type.equals(new String(name, java.nio.charset.StandardCharsets.US_ASCII)))
				found.add(parent.duplicate().position(at + 8).limit(at + size).slice());
			at += size;
		}
		return found;
	}

	private static class Callback implements IMediaContainer.RecordingCallback {
		public void containerStarted() {
		}

		public void containerStoped(List<File> recordFiles, List<File> backupFiles) {
		}

		public void containerPaused() {
		}

		public void containerResumed() {
		}

		public void onSpaceFull() {
		}

		public void onWriteFileError() {
		}

		public void ioTooSlow() {
		}
	}
}
