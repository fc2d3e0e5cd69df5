/*
 * Exercises SSCstudioApi against a simulated CDC-ACM transceiver: opening at 38400 8N1, the
 * permission and attach/detach broadcasts, the frames each call writes, and delivery of received
 * data on the main thread. The api keeps one ComProc for all instances, reached through
 * SscDevice.com(), and each test ends with destroyResource or stop.
 */
package com.selmetia.sscl;

import static com.selmetia.sscl.SscDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sysdes.driver.CDCACMdriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SscDevice.RecordingConnection.class, SscDevice.RecordingUsbManager.class})
public class SSCstudioApiTest {
	// A frame for private ID 0000: STX, 0x60, length 5 low byte first (two ID bytes plus "abc"),
	// the data, ETX, SUM 0x90 and CR.
	private static final int[] ABC_FRAME =
			{0x02, 0x60, 0x05, 0x00, 0x00, 0x00, 0x61, 0x62, 0x63, 0x03, 0x90, 0x0D};
	// What setReceiveEnable(true) writes: 0x0064 in the same slot where setReceiveSensitivity(300)
	// writes 0x012C.
	private static final byte[] RECEIVE_ON = bytes(0x02, 0x35, 0x02, 0x00, 0x64, 0x00, 0x03, 0xA0, 0x0D);

	private Activity activity;
	private SscDevice device;
	private SSCstudioApi api;
	private final List<String> received = new ArrayList<>();
	private final List<Thread> receivedOn = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = new SscDevice(activity);
	}

	private void open() {
		device.attach(true);
		api = new SSCstudioApi(activity);
		assertTrue(api.start());
	}

	private static CDCACMdriver dev() {
		return SscDevice.com().dev;
	}

	private static byte[] written() throws Exception {
		return SscDevice.written(dev());
	}

	private void enableReceive() throws Exception {
		api.setDataReceiveCallback(data -> {
			received.add(new String(data));
			receivedOn.add(Thread.currentThread());
		});
		api.setReceiveEnable(true);
		assertArrayEquals(RECEIVE_ON, written());
	}

	/** The device sends "abc" for private ID 0000, and the listener gets just that. */
	private void assertAbcArrives() throws Exception {
		SscDevice.send(dev(), ABC_FRAME);
		assertTrue(SscDevice.waitMain(() -> received.equals(Arrays.asList("abc"))));
	}

	// Runs the main looper after sending so the api's receiver has handled the broadcast before
	// this returns.
	private void broadcast(String action) {
		activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device.device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensTheDeviceAt38400_8N1AndRunsTheLoop() throws Exception {
		open();
		// Baud 0x00009600 = 38400 low byte first, then 1 stop bit (0), no parity (0) and 8 data
		// bits.
		assertArrayEquals(bytes(0x00, 0x96, 0x00, 0x00, 0, 0, 8), SscDevice.RecordingConnection.lineCoding);
		assertTrue(dev().isConnected());
		assertTrue(SscDevice.loopRunning(SscDevice.com()));
		api.destroyResource();
	}

	@Test
	public void startWithNoDeviceIsFalse() {
		api = new SSCstudioApi(activity);
		assertFalse(api.start());
		api.destroyResource();
	}

	@Test
	public void permissionBroadcastOpensTheDevice() throws Exception {
		// Without permission, building the api alone makes the driver ask for it, and the device
		// stays closed.
		device.attach(false);
		api = new SSCstudioApi(activity);
		PendingIntent asked = SscDevice.RecordingUsbManager.permissionIntent;
		assertNotNull(asked);
		assertFalse(dev().isConnected());

		// Grants permission, then fires the asked-for PendingIntent; the api's receiver opens the
		// device on the main looper.
		device.attach(true);
		asked.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dev().isConnected());
		enableReceive();
		assertAbcArrives();
		api.destroyResource();
	}

	@Test
	public void detachNotifiesOnTheMainThreadAndAttachReopens() throws Exception {
		open();
		enableReceive();
		List<Thread> notified = new ArrayList<>();
		api.setUsbDetachNotifyCallback(() -> notified.add(Thread.currentThread()));

		device.detach();
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		assertTrue(SscDevice.waitMain(() -> !notified.isEmpty()));
		assertEquals(Looper.getMainLooper().getThread(), notified.get(0));
		assertFalse(dev().isConnected());
		assertTrue(SscDevice.waitMain(() -> !SscDevice.loopRunning(SscDevice.com())));

		// Reattaching reopens the device, and receive stays enabled: "abc" arrives without calling
		// enableReceive again.
		device.attach(true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertTrue(dev().isConnected());
		assertAbcArrives();
		api.destroyResource();
	}

	@Test
	public void sendDataFramesThePayload() throws Exception {
		open();
		api.sendData("hi");
		// Length 9 is seven header bytes plus "hi" (0x68 0x69); SUM 0xB2 is the low byte of the
		// sum from STX through ETX.
		assertArrayEquals(bytes(0x02, 0x50, 0x09, 0x00, 0x81, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00,
				0x68, 0x69, 0x03, 0xB2, 0x0D), written());
		// A null byte array still sends the header with an empty payload, length 7.
		api.sendData((byte[]) null);
		assertArrayEquals(bytes(0x02, 0x50, 0x07, 0x00, 0x81, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00,
				0x03, 0xDF, 0x0D), written());
		api.destroyResource();
	}

	@Test
	public void sendDataCutsThePayloadTo1004AndSkipsNull() throws Exception {
		open();
		// A null String sends nothing at all, unlike a null byte array.
		api.sendData((String) null);
		assertEquals(0, written().length);
		byte[] payload = new byte[1100];
		Arrays.fill(payload, (byte) 0x55);
		api.sendData(payload);
		byte[] frame = written();
		// STX, command and two length bytes, then 7 header bytes, 1004 of the 1100 payload bytes,
		// then ETX, SUM and CR.
		assertEquals(4 + 7 + 1004 + 3, frame.length);
		assertEquals(7 + 1004, (frame[2] & 0xFF) + (frame[3] & 0xFF) * 256);
		assertEquals(0x55, frame[4 + 7 + 1003]);
		assertEquals(0x03, frame[4 + 7 + 1004]);
		api.destroyResource();
	}

	@Test
	public void beepSendsTheBuzzerFrame() throws Exception {
		open();
		api.beep();
		assertArrayEquals(bytes(0x02, 0x41, 0x05, 0x00, 0x88, 0x13, 0xFA, 0x00, 0xFF, 0x03, 0xDF, 0x0D),
				written());
		api.destroyResource();
	}

	@Test
	public void setReceiveSensitivitySendsTheLevel() throws Exception {
		open();
		api.setReceiveSensitivity(300);
		// 300 = 0x012C goes into the two-byte field low byte first.
		assertArrayEquals(bytes(0x02, 0x35, 0x02, 0x00, 0x2C, 0x01, 0x03, 0x69, 0x0D), written());
		api.destroyResource();
	}

	@Test
	public void receivedDataReachesTheListenerOnTheMainThread() throws Exception {
		open();
		enableReceive();
		assertAbcArrives();
		assertEquals(Looper.getMainLooper().getThread(), receivedOn.get(0));
		api.destroyResource();
	}

	@Test
	public void framesForOthersAndBytesWithoutStxDeliverNothing() throws Exception {
		open();
		enableReceive();
		// ID bytes 12 34 are not 0000, so this frame is dropped.
		SscDevice.send(dev(), 0x02, 0x60, 0x03, 0x00, 0x12, 0x34, 0x61, 0x03, 0x0F, 0x0D);
		SscDevice.send(dev(), 0x01, 0x60, 0x03, 0x00);
		// Lets the loop consume both before "abc" goes in, so a wrong delivery would show up ahead
		// of it.
		SscDevice.settle(dev());
		SscDevice.send(dev(), ABC_FRAME);
		assertTrue(SscDevice.waitMain(() -> !received.isEmpty()));
		assertEquals(Arrays.asList("abc"), received);
		api.destroyResource();
	}

	@Test
	public void enablingWithNoCallbackSendsNothing() throws Exception {
		open();
		api.setReceiveEnable(true);
		assertEquals(0, written().length);
		api.destroyResource();
	}

	@Test
	public void disablingClosesUnregistersAndClearsTheCallback() throws Exception {
		open();
		enableReceive();
		api.setReceiveEnable(false);
		// Disabling closes the device and unregisters the receiver, so an attach broadcast no
		// longer reopens it.
		assertFalse(dev().isConnected());
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertFalse(dev().isConnected());

		// Waits for the old loop to end before start opens the device again.
		assertTrue(SscDevice.waitMain(() -> !SscDevice.loopRunning(SscDevice.com())));
		assertTrue(api.start());
		SscDevice.send(dev(), ABC_FRAME);
		// The frame still reaches the api, which logs it as the hex of "abc"; the cleared callback
		// means nothing is delivered.
		assertTrue(SscDevice.waitMain(() -> ShadowLog.getLogsForTag("SScstudioApi").stream()
				.anyMatch(log -> log.msg.equals("DispSscData616263"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
		api.stop();
	}

	@Test
	public void stopEndsTheLoopAndDestroyUnregisters() throws Exception {
		open();
		api.stop();
		assertFalse(dev().isConnected());
		assertTrue(SscDevice.waitMain(() -> !SscDevice.loopRunning(SscDevice.com())));
		api.destroyResource();
		// After destroyResource the receiver is gone, so this attach broadcast does not reopen the
		// device.
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		assertFalse(dev().isConnected());
	}
}
