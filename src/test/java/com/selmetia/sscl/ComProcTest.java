/*
 * Drives ComProc's blocking SetTxBuf against a simulated transceiver. A single-thread executor
 * makes the call while the test thread reads the written frame and answers it. Each test checks
 * the return code for one kind of reply, and setUp attaches a permitted device before ComProc is
 * built.
 */
package com.selmetia.sscl;

import static com.selmetia.sscl.SscDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SscDevice.RecordingConnection.class, SscDevice.RecordingUsbManager.class})
public class ComProcTest {
	private final ExecutorService caller = Executors.newSingleThreadExecutor();
	private ComProc com;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new SscDevice(activity).attach(true);
		com = new ComProc(activity);
	}

	@After
	public void tearDown() {
		com.DestroyDevice();
		caller.shutdown();
	}

	/** SetTxBuf blocks, so it runs on a second thread while this one plays the device. */
	private Future<Integer> setTxBuf() throws Exception {
		// These two preset bytes appear in the frame right after 45 23 01, which is 0x012345 low
		// byte first.
		com.cmd_pkt[4] = (byte) 0xAA;
		com.cmd_pkt[5] = (byte) 0xBB;
		Future<Integer> result = caller.submit(() -> com.SetTxBuf(2, 0x012345));
		byte[] frame = new byte[0];
		// Polls up to 100 times at 10 ms, about 1 s, until SetTxBuf has written something.
		for (int i = 0; i < 100 && frame.length == 0; i++) {
			Thread.sleep(10);
			frame = SscDevice.written(com.dev);
		}
		// SUM 0xCA is the low byte of the sum of every byte from STX 0x02 through ETX 0x03, and
		// 0x06 counts the bytes from A1 to BB.
		assertArrayEquals(bytes(0x02, 0x50, 0x06, 0x00, 0xA1, 0x45, 0x23, 0x01, 0xAA, 0xBB, 0x03, 0xCA,
				0x0D), frame);
		return result;
	}

	@Test
	public void setTxBufReturns0OnAck() throws Exception {
		Future<Integer> result = setTxBuf();
		// A 0x30 reply with a correct SUM (0x02+0x30+0x03 = 0x35) makes SetTxBuf return 0 and sets
		// both the result and poll flags.
		SscDevice.send(com.dev, 0x02, 0x30, 0x00, 0x00, 0x03, 0x35, 0x0D);
		assertEquals(0, (int) result.get(3, TimeUnit.SECONDS));
		assertTrue(com.isRcvResult());
		assertTrue(com.isPollFlg());
		com.PollFlgClear();
		assertFalse(com.isPollFlg());
	}

	@Test
	public void setTxBufReturns4OnNack() throws Exception {
		Future<Integer> result = setTxBuf();
		SscDevice.send(com.dev, 0x02, 0x31, 0x00, 0x00, 0x03, 0x36, 0x0D);
		assertEquals(4, (int) result.get(3, TimeUnit.SECONDS));
	}

	@Test
	public void setTxBufReturns3WhenNoGoodReplyComes() throws Exception {
		Future<Integer> result = setTxBuf();
		SscDevice.send(com.dev, 0x02, 0x30, 0x00, 0x00, 0x03, 0x36, 0x0D); // ACK with a wrong SUM
		assertEquals(3, (int) result.get(3, TimeUnit.SECONDS));
	}
}
