/*
 * Drives a USB CDC-ACM serial link at 38400 baud, 8 data bits, to a device that exchanges frames
 * of STX, tag, 16-bit little-endian length, payload, ETX, an additive byte sum and CR. The
 * constructor opens the port and registers a receiver that reopens it and restarts the reader
 * thread on attach or permission grant, and stops it on detach. The reader thread assembles each
 * incoming frame in rx_buf, checks it, shows it through SSCstudioApi and raises poll_flg for
 * replies. SetTxBuf sends a frame built by CmdSendJob and then waits on that flag, so rx_buf and
 * poll_flg are shared between the caller's thread and the reader thread.
 */
package com.selmetia.sscl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.sysdes.driver.CDCACMdriver;

public class ComProc implements CommProtocolParam {
	private Context pContext;

	/*--------	USB Serial Driver	---------------*/
	public CDCACMdriver dev = null;

	/**
	 * Bytes still expected after the 4-byte header, which is the payload length plus 3; sDataCheck
	 * adds 4 back to get the whole frame size.
	 */
	public int rx_len = 0;
	/**
	 * Write position used by sComRecv; the reader thread sets it to 4 so the body lands right
	 * after the header.
	 */
	public int rx_buf_p = 0;
	/**
	 * Holds 2048 bytes, twice sRX_BUF_SIZ; the reader thread checks that a whole frame fits before
	 * reading its body.
	 */
	public byte[] rx_buf = new byte[sRX_BUF_SIZ * 2];
	public int tx_len = 0;
	public int tx_buf_p = 0;
	public byte[] tx_buf = new byte[sRX_BUF_SIZ * 2];
	/**
	 * Payload for CmdSendJob, filled by the caller; SetTxBuf writes its first 4 bytes.
	 */
	public byte[] cmd_pkt = new byte[sRX_BUF_SIZ * 2];

	private static final String ACTION_USB_PERMISSION = "sdi.SSC.studio.SSCstudio.USB_PERMISSION";

	/**
	 * sSerThreadStop asks the reader thread to end after its current pass; sSerThreadLoop stays
	 * true while that thread runs, so start is not called twice.
	 */
	private volatile boolean sSerThreadStop = false, sSerThreadLoop = false;
    /**
     * Set by the reader thread for a valid frame whose tag is neither SSC_RCV_OK nor SSC_RCV_ERR,
     * and cleared before a send so PollChkWait sees only the new reply.
     */
    private volatile boolean poll_flg = false;

	public ComProc(Context context) {
		pContext = context;
		// init variables
	    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		dev = new CDCACMdriver(usbManager);

		// setup filter
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);
		PendingIntent permissionIntent = PendingIntent
				.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		dev.setPendingIntent(permissionIntent);

		// 38400 baud, 8 data bits
		if (dev.begin(38400, (byte) 8, (byte) 0, (byte) 0)) {
			Log.d("sdi", "CDCACMdriver began");
			start();
		} else {
			Log.d("sdi", "CDCACMdriver no connection");
		}

	}

	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.d("sdi", "mUsbReceiver");

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.d("sdi", "Device attached");
				if (!dev.isConnected()) {
					// reset
					Log.d("sdi", "Device attached begin");
					dev.begin(38400, (byte) 8, (byte) 0, (byte) 0);
				}
				if (!sSerThreadLoop) {
					Log.d("sdi", "Device attached mainloop");
					SSCstudioApi.usb_AttachedReceive(true);
					start();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.d("sdi", "Device detached");
				// The reader thread sees this flag at the end of its current 50 ms pass or receive
				// step and exits.
				sSerThreadStop = true;
				SSCstudioApi.usb_AttachedReceive(false);
				dev.usbDetached(intent);
				dev.end();
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				Log.d("sdi", "Request permission");
				synchronized (this) {
					if (!dev.isConnected()) {
						Log.d("sdi", "Request permission begin");
						dev.begin(38400, (byte) 8, (byte) 0, (byte) 0);

					}
				}
				if (!sSerThreadLoop) {
					Log.d("sdi", "Request permission mainloop");
					SSCstudioApi.usb_AttachedReceive(true);
					start();
				}
			}
		}
	};

	// main loop
	public void start() {
		// The loop flag is raised before the thread starts, so a broadcast arriving meanwhile does
		// not start a second reader.
		sSerThreadStop = false;
		sSerThreadLoop = true;
		new Thread(mLoop).start();
	}

	public void end() {
		sSerThreadStop = true;
		dev.end();
	}

	public boolean OpenDevice() {
		boolean ret = true;

		if (!dev.isConnected()) {
			Log.d("sdi", "OpenUsbSerial begin");
			if (dev.begin(38400, (byte) 8, (byte) 0, (byte) 0) == false) {
				/* fail to configure */
				ret = false;
			}
		}
		// The reader thread starts even when opening failed; the return value reports only the
		// open.
		if (sSerThreadLoop == false) {
			start();
		}
		return ret;
	}

	public void CloseDevice() {
		end();
		Log.d("sdi", "CloseDevice");
	}

	/**
	 * DestroyDevice and closeComDevice each unregister the receiver, and Android throws
	 * IllegalArgumentException on a second unregister, so only one of them may be called.
	 */
	public void DestroyDevice() {
		/* close device */
		CloseDevice();
		/* dettach receiver */
		pContext.unregisterReceiver(mUsbReceiver);

	}

	/**
	 * Appends r_len bytes to buf at rx_buf_p, reading no more than is queued or still needed. tmo
	 * counts idle 50 ms sleeps and each read resets it, so sDEF_RECV_TMO of 100 allows about 5 s
	 * of silence. Returns -1 on that timeout or on the stop flag, otherwise the byte count.
	 */
	private int sComRecv(byte[] buf, int r_len, int tmo) {
		int t_cnt = tmo;
		byte[] rbuf = new byte[r_len];
		int que;
		int total, g_len;
		total = 0;
		do {
			que = dev.getReadInQue();
			if (que > 0) {
				g_len = dev.read(rbuf, Math.min(que, r_len));
				total += g_len;
				if (g_len > 0) {
					r_len -= g_len;
					System.arraycopy(rbuf, 0, buf, rx_buf_p, g_len);
					rx_buf_p += g_len;
					t_cnt = tmo; // Reset time out
				}
			} else {
				t_cnt--;
				if (t_cnt == 0) {
					return (-1);
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			/*----	受信待ち中止判定	----*/
			if (sSerThreadStop) {
				total = -1;
				break;
			}
		} while (r_len > 0);
		return (total);
	}

	/**
	 * Returns a CMD_UART_* code for a damaged frame, which is neither shown nor taken as a reply.
	 * Otherwise updates the display and poll_flg from the tag in rx_buf[1] and returns 0.
	 */
	private int sDataCheck(byte[] buf) {
		// The sum is the byte-wrapping total of STX through ETX. Example: an ACK with no payload
		// is 02 30 00 00 03 35 0D, since 0x02 + 0x30 + 0x03 = 0x35.
		int pos = 0, stt = 0;
		int len = 0;
		int rlen;
		byte bcc, dat;
		String str = "";

		bcc = buf[pos++]; /* STX */
		dat = buf[pos++]; /* CMD TAG */
		bcc += dat;

		dat = buf[pos++];
		rlen = (dat & 0x00FF); /* length LO */
		bcc += dat;
		dat = buf[pos++];
		bcc += dat; /* length HI */
		rlen += (dat & 0x00FF) * 256;

		// A length of 1018 or more is rejected before the payload is walked.
		if (1018 <= rlen) {
			stt = CMD_UART_DATA_NUM_ERR;
		} else {
			for (int i = 0; i < rlen; i++) {
				dat = buf[pos++];
				bcc += dat;
			}

			dat = buf[pos++]; /* ETX */
			if (dat != RI_ETX) {
				stt = CMD_UART_CMD_ERR; /* cmd error */

			} else {
				bcc += dat; /* SUM */

				dat = buf[pos++];

				if (bcc != dat) {
					stt = CMD_UART_SUM_ERR; /* sum error */

				} else {
					dat = buf[pos++];
					if (RI_CR != dat) {
						stt = CMD_UART_CMD_ERR; /* cmd error */
					}
				}
			}
		}
		if (stt != 0) {
			return (stt);
		}

		// len becomes the whole frame size, payload + 3 + 4, so len - 7 below is the payload
		// length.
		if (0 < rx_len) { /* ERROR cmd の場合は rx_len で管理する			*/
			len = rx_len + 4;
		}

		/*------------------------------------------------------------*/
		/*		受信コマンドビューの実装								*/
		/*------------------------------------------------------------*/
		if (rx_buf[1] == CMD_SSC_RCV_ERR) {
			// The status byte is signed, so -3 and -2 match the raw bytes 0xFD and 0xFE.
			int err = rx_buf[4];
			String stt_str = "";
			switch (err) {
			case -3: /* SYNC ERROR				*/
				stt_str = "SYNC Error";
				break;
			case -2: /* CRC ERROR				*/
				stt_str = "CRC Error";
				break;
			default:
				break;
			}
			str = "SSC Rcv Status:" + stt_str;
		} else if (rx_buf[1] == CMD_SSC_RCV_OK) {
			int pid = SSCstudioApi.sPrivateID;
			// The first two payload bytes are a big-endian private ID. Example: a 10-byte payload
			// gives rx_len 13, len 17 and dsp_len 10; if the ID matches, 8 bytes are shown from
			// rx_buf[6].
			int r_pid = ((rx_buf[4] & 0xFF) << 8) + (rx_buf[5] & 0xFF);
			int dsp_pos = 4, dsp_len = len - 7;
			if (pid != r_pid) {
				/* PRIVATE IDが異なる */
				dsp_len = 0;
				str = "SSC Rcv Status:Mismatched PRIVATE ID";
			} else {
				/* PRIVATE IDが一致 */
				dsp_pos += 2;
				dsp_len -= 2; /* SSC PACKET PRIVATE-ID 分を除く */
				str = "SSC Length:" + String.valueOf(dsp_len);
			}
			SSCstudioApi.DispRcvStt(str);
			if (0 < dsp_len) {
				SSCstudioApi.DispSscData(SSCstudioApi.SYC_HNDLR_CMD_RCV_DATA_DISP, rx_buf, dsp_pos, dsp_len); /* SSC data */
			}
		} else { /* UART検査中、SPR制御中 */
			SSCstudioApi.DispRcvStt(null);
			SSCstudioApi.DispRcvDatClear();
		}

		// Damaged frames have already returned above, so only valid frames with other tags set
		// poll_flg.
		if ((rx_buf[1] != CMD_SSC_RCV_ERR) && (rx_buf[1] != CMD_SSC_RCV_OK)) {
			/* RCV_OK, RCV_ERR でないものは、poll_flg Set */
			poll_flg = true;
		}

		return (stt);
	}

	private Runnable mLoop = new Runnable() {
		@Override
		public void run() {
			int len;
            int que;

			do { // this is the main loop for transferring
				len = dev.getReadInQue();
				// Waits until a whole 4-byte header is queued, so a header is never split.
				if (4 <= len) {
					if (dev.read(rx_buf, 4) > 0) {
                        rx_len = 0;
                        // A first byte other than STX means the stream is out of step, so the
                        // whole queue is dropped to resync.
                        if (rx_buf[0] == RI_STX) {
                            rx_buf_p = 4;
                            que = (rx_buf[2] & 0xFF)
                                    + (rx_buf[3] & 0xFF) * 256;

                            // The 3 covers ETX, sum and CR after the payload.
                            rx_len = 3 + que;
                            if (rx_buf_p + rx_len <= rx_buf.length) {
                                // A frame cut short by the timeout or the stop flag is not checked.
                                if (sComRecv(rx_buf, rx_len, sDEF_RECV_TMO) > 0) {
                                    sDataCheck(rx_buf);
                                }
                            } else { // length does not fit the receive buffer
                                rx_len = 0;
                                dev.purgeReadQue();
                            }

                        } else { // otherwise discard the queue
                            dev.purgeReadQue();
                        }
                    }
                }
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (!sSerThreadStop);
			// Cleared only after the loop exits, which lets start run again.
			sSerThreadLoop = false;
		}
	};

	/**
	 * True when the tag of the last frame held in rx_buf is ACK.
	 */
	public boolean isRcvResult() {
		if (rx_buf[1] == CMD_ACK)
			return (true);
		return (false);
	}

	final int sTIME_OUT_CHK = 100; /* RCV応答タイムアウト (10msec単位)	*/
	final int sSTT_TIME_OUT = 3; /* タイムアウトエラー			*/
	final int sSTT_UART_ERR = 4; /* UART ERROR			*/
	final int sSTT_FLASH_ERR = 5; /* FLASH ERROR			*/
	
	/**
	 * Polls poll_flg every 10 ms. Once loop passes sTIME_OUT_CHK, after about 101 waits or roughly
	 * 1 s, it returns sSTT_TIME_OUT. A reply whose tag is not ACK gives sSTT_UART_ERR, and an ACK
	 * gives 0.
	 */
	private int PollChkWait() {
		int loop = 0;

		while (true) {
			if (poll_flg) break;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (sTIME_OUT_CHK < loop)
				return (sSTT_TIME_OUT); /* TIME-OUT */
			loop++; // +10msec
		}

		if (rx_buf[1] != CMD_ACK)
			return (sSTT_UART_ERR); /* UART ERROR */

		return (0);
	}

    public void PollFlgClear() { poll_flg=false; }

	public boolean isPollFlg() {
		if (poll_flg )
			return (true);
		else
			return(false);
	}
	
	public int SetTxBuf(int send_siz, int ofs) {
		// 0x80 | 0x20 | 0x01 gives 0xA1; the offset follows as 3 little-endian bytes, and the
		// send_siz data bytes must already be at cmd_pkt[4]. Example: ofs 0x012345 gives A1 45 23
		// 01.
		cmd_pkt[0] = (byte)(DACC_WRITE | DACC_FORWARD | DACC_AIR_TX_BUF);
		cmd_pkt[1] = (byte)(ofs & 0xff);
		cmd_pkt[2] = (byte)((ofs >> 8)  & 0xff);
		cmd_pkt[3] = (byte)((ofs >> 16) & 0xff);

		// Clearing the tag and the flag first keeps an earlier ACK from passing for this write's
		// reply.
		rx_buf[1] = 0; /* ACK待ち初期化						*/
		poll_flg = false;

		CmdSendJob(CMD_MEMORY_ACCESS, send_siz + MEMORY_ACCESS_ADD);

		return (PollChkWait());
	}

	private int sComSend(byte[] buf, int s_len) {
		return(dev.write(buf, s_len));
	}

	/**
	 * Frames len bytes of cmd_pkt into tx_buf as STX, cmd, length low and high, data, ETX, sum and
	 * CR, len + 7 bytes in all, logs the hex and writes it. The sum is the same byte total that
	 * sDataCheck checks.
	 */
	public void CmdSendJob(byte cmd, int len) {
		int tx_pos = 0;
		int i;
		byte bcc;

		tx_buf[tx_pos++] = RI_STX;
		bcc = RI_STX;
		tx_buf[tx_pos++] = cmd;
		bcc += cmd;
		tx_buf[tx_pos++] = (byte)(len % 256);
		bcc += tx_buf[tx_pos-1];

		tx_buf[tx_pos++] = (byte)(len / 256);
		bcc += tx_buf[tx_pos-1];

		for(i = 0; i < len; i++) {
			tx_buf[tx_pos++] = cmd_pkt[i]; // send data
			bcc += tx_buf[tx_pos - 1];
		}
		tx_buf[tx_pos++] = RI_ETX;
		bcc += RI_ETX;
		tx_buf[tx_pos++] = bcc; // Sum
		tx_buf[tx_pos++] = RI_CR;

		SSCstudioApi.DispHexCmd(SSCstudioApi.CmdListSnd, tx_buf, tx_pos);

		sComSend(tx_buf, tx_pos);
	}
	/**
	 * Unregisters before stopping, the reverse order of DestroyDevice.
	 */
	public void closeComDevice() {

		pContext.unregisterReceiver(mUsbReceiver);
		Log.d("sdi", "mUsbReceiver unregistered");
		end();
	}
}
