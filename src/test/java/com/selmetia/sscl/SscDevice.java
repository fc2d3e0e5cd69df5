package com.selmetia.sscl;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.sysdes.driver.CDCACMdriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Plays the SSC transceiver, a CDC-ACM device on USB, through Robolectric's USB shadows. The test
 * thread itself must play it: Robolectric's pipes break once the thread that wrote into them ends.
 */
class SscDevice {
	final UsbManager usbManager;
	final UsbDevice device;

	SscDevice(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new Parcelable[] {data});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
				UsbConstants.USB_CLASS_COMM, 0, 0, "maker", "SSC", "1.0",
				new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		RecordingConnection.lineCoding = null;
		RecordingUsbManager.permissionIntent = null;
	}

	void attach(boolean permitted) {
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
	}

	void detach() {
		shadowOf(usbManager).removeUsbDevice(device);
	}

	/** The ComProc that SSCstudioApi keeps for all its instances. */
	static ComProc com() {
		return (ComProc) field(SSCstudioApi.class, null, "mComProc");
	}

	/** All that the library has written to the device since the last call. */
	static byte[] written(CDCACMdriver dev) throws Exception {
		InputStream out = shadowOf(connection(dev)).getOutgoingDataStream();
		byte[] data = new byte[out.available()];
		out.read(data);
		return data;
	}

	/** The device sends bytes; they reach the driver's reader at once. */
	static void send(CDCACMdriver dev, int... frame) throws Exception {
		shadowOf(connection(dev)).writeIncomingData(bytes(frame));
		// Robolectric's pipe wakes the reader only once a second unless flushed.
		((OutputStream) requestField(dev, "incomingDataPipedOutputStream")).flush();
	}

	/** Waits until the loop has taken all that the device sent, and one more turn of it. */
	static void settle(CDCACMdriver dev) throws Exception {
		InputStream pipe = (InputStream) requestField(dev, "incomingDataPipedInputStream");
		for (int i = 0; i < 150 && (pipe.available() > 0 || dev.getReadInQue() > 0); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	/** A field of the shadow of Robolectric's UsbRequest that the driver reads with. */
	private static Object requestField(CDCACMdriver dev, String name) {
		Object request = Shadow.extract(field(CDCACMdriver.class, dev, "request"));
		return field(request.getClass(), request, name);
	}

	static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	static boolean loopRunning(ComProc com) {
		return (Boolean) field(ComProc.class, com, "sSerThreadLoop");
	}

	private static UsbDeviceConnection connection(CDCACMdriver dev) {
		return (UsbDeviceConnection) field(CDCACMdriver.class, dev, "connection");
	}

	/** Runs the main looper until done is true, for at most 3 s. */
	static boolean waitMain(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	private static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Keeps the line coding that the driver sets. */
	@Implements(UsbDeviceConnection.class)
	public static class RecordingConnection extends ShadowUsbDeviceConnection {
		static byte[] lineCoding;

		@Implementation
		@Override
		protected int controlTransfer(int requestType, int request, int value, int index,
				byte[] buffer, int length, int timeout) {
			if (requestType == 0x21 && request == 0x20) {
				lineCoding = Arrays.copyOf(buffer, length);
			}
			return length;
		}
	}

	/** Keeps the PendingIntent with which the driver asks for permission. */
	@Implements(UsbManager.class)
	public static class RecordingUsbManager extends ShadowUsbManager {
		static PendingIntent permissionIntent;

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			permissionIntent = pi;
		}
	}
}
