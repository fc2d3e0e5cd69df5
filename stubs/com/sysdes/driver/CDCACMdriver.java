/*
 * Stand-in for the CDC-ACM USB serial driver com.sysdes.driver.CDCACMdriver, which no registry
 * serves. It has only the members that ComProc calls and does their work through Android's USB host
 * API: it opens the first device with a CDC data interface, sets its line coding, reads its bulk IN
 * endpoint into a FIFO and writes to its bulk OUT endpoint.
 */
package com.sysdes.driver;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class CDCACMdriver {
	private static final int SET_LINE_CODING = 0x20;
	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int TIMEOUT_MS = 1000;

	private final UsbManager manager;
	private final ArrayDeque<Byte> readQue = new ArrayDeque<Byte>();
	private PendingIntent permissionIntent;
	private UsbDevice device;
	private volatile UsbDeviceConnection connection;
	private volatile UsbRequest request;
	private UsbEndpoint epOut;

	public CDCACMdriver(UsbManager manager) {
		this.manager = manager;
	}

	public void setPendingIntent(PendingIntent intent) {
		permissionIntent = intent;
	}

	/**
	 * Opens the device and sets baud, data bits, stop bits (0: 1 bit) and parity (0: none). Without
	 * permission it asks for it with the PendingIntent and returns false.
	 */
	public synchronized boolean begin(int baud, byte dataBits, byte stopBits, byte parity) {
		for (UsbDevice dev : manager.getDeviceList().values()) {
			for (int i = 0; i < dev.getInterfaceCount(); i++) {
				UsbInterface intf = dev.getInterface(i);
				if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
					continue;
				}
				UsbEndpoint in = null, out = null;
				for (int e = 0; e < intf.getEndpointCount(); e++) {
					UsbEndpoint ep = intf.getEndpoint(e);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						in = ep;
					} else {
						out = ep;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				if (!manager.hasPermission(dev)) {
					manager.requestPermission(dev, permissionIntent);
					return false;
				}
				return open(dev, intf, in, out, baud, dataBits, stopBits, parity);
			}
		}
		return false;
	}

	private boolean open(UsbDevice dev, UsbInterface intf, UsbEndpoint in, UsbEndpoint out,
			int baud, byte dataBits, byte stopBits, byte parity) {
		end();
		UsbDeviceConnection conn = manager.openDevice(dev);
		if (conn == null) {
			return false;
		}
		if (!conn.claimInterface(intf, true)) {
			conn.close();
			return false;
		}
		byte[] coding = { (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
				stopBits, parity, dataBits };
		conn.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, intf.getId(),
				coding, coding.length, TIMEOUT_MS);
		final UsbRequest req = new UsbRequest();
		if (!req.initialize(conn, in)) {
			conn.close();
			return false;
		}
		device = dev;
		connection = conn;
		request = req;
		epOut = out;
		purgeReadQue();
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(req);
			}
		}).start();
		return true;
	}

	private void readLoop(UsbRequest req) {
		ByteBuffer buf = ByteBuffer.allocate(1);
		try {
			while (req == request) {
				buf.clear();
				if (!req.queue(buf, 1) || connection.requestWait() != req) {
					break;
				}
				buf.flip();
				synchronized (readQue) {
					while (buf.hasRemaining()) {
						readQue.add(buf.get());
					}
				}
			}
		} catch (RuntimeException e) {
			// closed under the reader
		}
	}

	public boolean isConnected() {
		return connection != null;
	}

	public void usbDetached(Intent intent) {
		UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (dev != null && dev.equals(device)) {
			end();
		}
	}

	public synchronized void end() {
		if (request != null) {
			UsbRequest req = request;
			request = null;
			req.close();
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
		device = null;
	}

	public int getReadInQue() {
		synchronized (readQue) {
			return readQue.size();
		}
	}

	/** Moves up to len queued bytes into buf from index 0; returns how many. */
	public int read(byte[] buf, int len) {
		synchronized (readQue) {
			int n = 0;
			while (n < len && !readQue.isEmpty()) {
				buf[n++] = readQue.poll();
			}
			return n;
		}
	}

	public void purgeReadQue() {
		synchronized (readQue) {
			readQue.clear();
		}
	}

	/** Returns the count written, or -1 when not open. */
	public int write(byte[] buf, int len) {
		UsbDeviceConnection conn = connection;
		if (conn == null) {
			return -1;
		}
		return conn.bulkTransfer(epOut, buf, len, TIMEOUT_MS);
	}
}
