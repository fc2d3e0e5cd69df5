/*
 * Shows the order of use: build SSCstudioApi, set the detach and receive listeners, then start.
 * Only if start opens the transceiver does it enable receiving, send "hello" and beep, and
 * onDestroy releases the api before the activity goes away.
 */
package com.selmetia.sscl.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.selmetia.sscl.SSCstudioApi;

/** How an app drives the SSC transceiver: open it, send, beep and log what it receives. */
public class ExampleActivity extends Activity {
	private SSCstudioApi api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new SSCstudioApi(this);
		api.setUsbDetachNotifyCallback(new SSCstudioApi.UsbDetachListener() {
			@Override
			public void usbDetachNotify() {
				Log.d("example", "transceiver detached");
			}
		});
		api.setDataReceiveCallback(new SSCstudioApi.ReceiveListener() {
			@Override
			public void receiveData(byte[] data) {
				Log.d("example", "received: " + new String(data));
			}
		});
		if (api.start()) {
			api.setReceiveEnable(true);
			api.sendData("hello");
			api.beep();
		}
	}

	@Override
	protected void onDestroy() {
		api.destroyResource();
		super.onDestroy();
	}
}
