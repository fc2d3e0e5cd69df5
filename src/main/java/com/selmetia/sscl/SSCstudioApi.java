/*
 * Wraps a ComProc device object behind a small public API. start, stop and destroyResource open,
 * close and destroy the device. The send, beep, sensitivity and receive calls fill ComProc's
 * shared cmd_pkt buffer and hand it to CmdSendJob with a command code and a length. The context,
 * the ComProc and both listeners are static, so all instances share them and each new instance
 * replaces them. Incoming data and USB detach events come in through the static Disp* and
 * usb_AttachedReceive methods, which post messages to a main-looper Handler that calls the
 * registered listeners on the main thread.
 */
package com.selmetia.sscl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SSCstudioApi implements CommProtocolParam,ECdata
{
	//==========================================================================================
	// Variable
	//==========================================================================================
	private  static Context mContext;
	private  static ComProc mComProc;
	/**
	 * Chooses the packet limit comSendJob caps the payload against: true uses SSC_MAX_DATA, false
	 * uses SSC_MAX_DATA_FEC.
	 */
	private boolean isSSC_MAX_DATA = true;

	/**
	 * Written into bytes 5 and 6 of each data packet, low byte first.
	 */
	static int sPrivateID = 0;
	/**
	 * Level byte placed at offset 4 of each data packet.
	 */
	private byte sLevel = 0x01;
	/**
	 * Two-byte value that sOpenReceive sends with CMD_SSC_RCV_LVL; 100 goes out as 0x64, 0x00.
	 */
	private int rcvLvlSeekPos = 100;

	//==========================================================================================
	// Handler message ids
	//==========================================================================================

	static final int SYC_HNDLR_CMD_LIST_DISP       = 1;
	static final int SYC_HNDLR_RCV_STT_DISP        = 2;
	static final int SYC_HNDLR_CMD_RCV_DATA_CLEAR  = 3;
	static final int SYC_HNDLR_CMD_RCV_DATA_DISP   = 4;
	static final int SYC_HNDLR_CMD_SND_DATA_DISP   = 5;
	static final int SYC_HNDLR_REG_DLG_DISP        = 6;
	static final int SYC_HNDLR_REG_ERR_DISP        = 7;
	static final int SYC_HNDLR_FELICA_BTN          = 8;	

	static final int CmdListSnd = 1;
	static final int CmdListRcv = 0;

	static final int USB_ATTACHED  = 9; // USB attached

	static final int USB_UN_ATTACHED = 10; // USB detached

	/**
	 * Lookup from a 4-bit value to its uppercase hex digit, used by DispHexCmd and DispSscData.
	 */
	static  final String[] sCnvAscii = {
		"0", "1", "2", "3", "4", "5", "6", "7",
		"8", "9", "A", "B", "C", "D", "E", "F",
	};

	/**
	 * Static so that the static handler can read the listeners; they are shared across instances.
	 */
	private   static ReceiveListener receiveListener;
    private   static UsbDetachListener usbDetachListener;
    private static String TAG = "SScstudioApi";

	//================================================================================
	//以下、公開メソッド
	//================================================================================

	public interface ReceiveListener
	{
		/**
		 * Called on the main thread with the array built in DispSscData.
		 */
		public void receiveData(byte[] register_data);
	}

	/**
	 * define the callback function
	 */
	public interface UsbDetachListener
	{
		/**
		 * Called on the main thread when usb_AttachedReceive reports a detach.
		 */
		public void usbDetachNotify();
	}

	/**
	 * create SSCstudioApi class
	 * @param context
	 */
	public SSCstudioApi(Context context)
	{
		// Overwrites the shared static context; a null context keeps any earlier ComProc.
		mContext = context;
		if( mContext != null )
		{
			mComProc = new ComProc(mContext);
		}
	}

	/**
	 * api start method,you must be call this method before all other method
	 * @return true:ok ,false: no
	 */
	public boolean start()
	{
		// Returns false without opening anything if the constructor got a null context.
		return sComOpen();
	}

	/**
	 *  api stop method, recommend to be called this method 
	 *   after you don't use this api
	 */
	public void stop() 
	{
		sComClose();
	}

	/**
	 *  Resource destroy method,recommend call this method in activity onDestroy method
	 */
	public void destroyResource()
	{
		sComDestroyDevice();
	}
	/**
	 * send data function, two kinds of the input data format
	 * @param file_data the type is byte[]
	 */
	public void sendData(byte[] file_data)
	{
		Log.d(TAG, "SScStudioApi send data(byte) start ");
		// The hex string feeds only the log line; the bytes sent are file_data as given.
		String hexStr = SSCUtil.bytesToHexString(file_data);
		SSCUtil.HexString2Bytes(hexStr);
		Log.d(TAG, "send byte data is:" + hexStr);
		comSendJob(file_data);
		Log.d(TAG, "SScStudioApi send data(byte) over");
	}

	/**
	 * send data function, two kinds of the input data format
	 * @param file_dataStr the type is String
	 */
	public void sendData(String file_dataStr)
	{
		Log.d(TAG, "SScStudioApi send data(string) start");
		byte[] file_data = null;
		// A null string returns before anything is sent.
		if( file_dataStr == null )
		{
			return ;
		}
		
		// getBytes uses the platform default charset, so the bytes sent depend on it.
		file_data = file_dataStr.getBytes();
		String hexStr = SSCUtil.bytesToHexString(file_data);
		SSCUtil.HexString2Bytes(hexStr);
		Log.d(TAG, "send convert byte data is:" + hexStr);
		comSendJob(file_data);
		Log.d(TAG, "SScStudioApi send data(string) over");
	}
	
	/**
	 * let the device send the beep 
	 */
	public void beep()
	{
		// Sends a fixed tone of 5000 Hz for 250 ms, built in comCmdBeep.
		comCmdBeep();
	}


	/**
	 * set receive sensitivity,receive signal level
	 * @param level
	 */
	public void setReceiveSensitivity(int level)
	{
		// Unlike sOpenReceive, this path needs no listener to send the level command.
		comCmdSetReceiveSensitivity( level );
	}

	/**
	 * Builds a 7-byte prefix in cmd_pkt, then the payload, and sends it with CMD_MEMORY_ACCESS.
	 * The prefix holds the 0x81 marker, a reserved byte, the LD flag, the RF mode, the level and a
	 * 16-bit id.
	 */
	private void comSendJob( byte[] file_data) 
	{
		int file_data_len = 0;
		if( null == file_data ) {
			file_data_len = 0;
		} else {
			file_data_len = file_data.length;
			
		}
		int max;

		// payload is limited to the maximum packet size minus the 3-byte header
		if(isSSC_MAX_DATA == false)
		{
			max = SSC_MAX_DATA_FEC;
			if( ((max) - 3) < file_data_len )
			{
				file_data_len = max - 3;
			}
		} else {
			max = SSC_MAX_DATA;
			if(max - 3 < file_data_len)
			{
				file_data_len = max - 3;
			}
		}
		// The id is split low byte first; 0x1234 puts 0x34 in byte 5 and 0x12 in byte 6.
		int id = sPrivateID;

		// Checked after the length is capped, so a missing ComProc turns the call into a no-op.
		if (mComProc == null) {
			return;
		}

		// Clears the status byte of the receive buffer before the new command.
		mComProc.rx_buf[1] = 0;		// Clear sts
		mComProc.cmd_pkt[0] = (byte) 0x81;
		mComProc.cmd_pkt[1] = 1;		// d0-d1 : reserved
		mComProc.cmd_pkt[2] = 0;		// LD DL (0:Now LD / 1: Not LD)
		mComProc.cmd_pkt[3] = 0;		// RF mode
		mComProc.cmd_pkt[4] = sLevel;		// Level
		mComProc.cmd_pkt[5] = (byte)(id & 0xff);
		mComProc.cmd_pkt[6] = (byte)((id >> 8) & 0xff);
		if( file_data != null )
		{
			// Copies only the capped length, so payload beyond max minus 3 bytes is dropped.
			System.arraycopy(file_data, 0, mComProc.cmd_pkt, 7, file_data_len);
		}
		// The length is the 7-byte prefix plus the payload; a 10-byte payload gives 3 + 10 + 4 =
		// 17.
		mComProc.CmdSendJob(CMD_MEMORY_ACCESS, 3 + file_data_len + 4);
	}

	/**
	 * True sends the receive-level command. False closes the link and clears the receive listener,
	 * so setDataReceiveCallback must be called again before re-enabling.
	 */
	public void setReceiveEnable(boolean isReceive)
	{
		if ( isReceive == true ) {
			sOpenReceive();
			Log.d(TAG, "SScStudioApi recieve data enable");
		} else {
			sCloseReceive();
			Log.d(TAG, "SScStudioApi recieve data disable");
		}
	}

	/**
	 * Must be set before setReceiveEnable(true), which sends nothing without a listener.
	 */
	public void setDataReceiveCallback(ReceiveListener listener)
	{
		receiveListener = listener;
		Log.d(TAG, "SScStudioApi set callback receiveListener");
	}

//================================================================================
	
	public void setUsbDetachNotifyCallback(UsbDetachListener listener)
	{
		usbDetachListener = listener;
		Log.d(TAG, "SScStudioApi set callback USB Detach listener");
	}

//================================================================================
	// inner method



	private boolean sComOpen()
	{
		boolean ret = false;
		if( mComProc != null )
		{
			ret = mComProc.OpenDevice();
			Log.d(TAG, "SScStudioApi start");
		}
		return ret;
	}

	private void sComClose()
	{
		if( mComProc != null )
		{
			mComProc.CloseDevice();
			Log.d(TAG, "SScStudioApi stop");
		}
	}

	private void sComDestroyDevice()
	{
		if( mComProc != null )
		{
			mComProc.DestroyDevice();
		}
	}
	private void sOpenReceive()
	{
		Log.d(TAG, "");
		if( mComProc == null || receiveListener == null )
		{
			Log.e("",TAG + "com or receivelistener is null");
			return ;
		}

		// Low byte first, the same layout as comCmdSetReceiveSensitivity.
		mComProc.cmd_pkt[0] = (byte) (rcvLvlSeekPos & 0xff);
	  mComProc.cmd_pkt[1] = (byte) ((rcvLvlSeekPos >> 8 ) & 0xff);

		mComProc.CmdSendJob(CMD_SSC_RCV_LVL, 2);
	}
	private void sCloseReceive()
	{
		if( mComProc != null )
		{
			// Uses closeComDevice rather than the CloseDevice that stop calls.
			mComProc.closeComDevice();
		}
		// With the listener gone, the handler drops any received data still queued.
		receiveListener = null;
	}

	//================================================================================
	// inner method   send CMD
	//================================================================================

	void comCmdBeep()
	{
		// Frequency and duration each go out as two bytes, low byte first: 5000 becomes 0x88, 0x13
		// and 250 becomes 0xFA, 0x00.
		int buz_freq = 5000;	// 5000Hz
		int buz_tm = 250;		//	0.25sec

		mComProc.cmd_pkt[0] = (byte) (buz_freq & 0xff);
		mComProc.cmd_pkt[1] = (byte) ((buz_freq>>8) & 0xff);
		mComProc.cmd_pkt[2] = (byte) (buz_tm & 0xff);
		mComProc.cmd_pkt[3] = (byte) ((buz_tm>>8) & 0xff);
		// Fixed 0xff completes the 5-byte beep packet.
		mComProc.cmd_pkt[4] = (byte) 0xff;

		mComProc.CmdSendJob(CMD_BEEP, 5);
	}

	/**
	 * Only the low 16 bits of lvl are sent, so 70000 (0x11170) goes out as 0x70, 0x11.
	 */
	void comCmdSetReceiveSensitivity( int lvl )
	{
		mComProc.cmd_pkt[0] = (byte) (lvl & 0xff);
	  mComProc.cmd_pkt[1] = (byte) ((lvl >> 8 ) & 0xff);
		mComProc.CmdSendJob(CMD_SSC_RCV_LVL, 2);
	}

	//========================================================================
	//  handle Function
	//========================================================================


	private static Handler syc_hndlr = new Handler(Looper.getMainLooper())//初期化!
	{
		// Acts only on received-data and USB-detach messages; the status, clear and hex-list ids
		// posted by the Disp* methods fall to default and do nothing.
		@Override
		public void handleMessage(Message msg)
		{
			byte[] tCmd;
			switch (msg.what)
			{
				case SYC_HNDLR_CMD_RCV_DATA_DISP:
					tCmd = (byte[]) msg.obj;
					if (receiveListener != null) {
						receiveListener.receiveData(tCmd);
					}
					break;
					case USB_UN_ATTACHED:
						if( usbDetachListener != null ){
							usbDetachListener.usbDetachNotify();
						}
						break;
				default:
					break;
			}
		}
	};
	static void DispRcvStt( String tStt )
	{
		// The handler takes no action on this id.
		syc_hndlr.obtainMessage(SYC_HNDLR_RCV_STT_DISP, 0, 0, tStt).sendToTarget();
	}
	static void DispRcvDatClear()
	{
		syc_hndlr.obtainMessage(SYC_HNDLR_CMD_RCV_DATA_CLEAR, 0, 0, null).sendToTarget();
	}
	static void DispErrStt( int stt )
	{
		String txt = "";
		// The status goes in arg1, with -1 in arg2 and an empty text.
		syc_hndlr.obtainMessage(SYC_HNDLR_CMD_LIST_DISP, stt, -1, txt).sendToTarget();
	}
	/**
	 * Renders at most sMAX_HEX_DISP_LEN bytes as two hex digits each, while arg1 keeps the full
	 * len and arg2 the direction. For example, bytes 0x0A and 0xFF give "0AFF".
	 */
	static void DispHexCmd(int dir, byte[] dat, int len)
	{
		int tmp;
		String txt;
		int tlen;
		int i;
		tlen = len;
		txt = "";
		if (sMAX_HEX_DISP_LEN < tlen) tlen = sMAX_HEX_DISP_LEN;
		for (i = 0; i<tlen; i++)
		{
			tmp = (dat[i] & 0x00f0) >> 4;
			txt = txt + sCnvAscii[tmp];
			tmp = dat[i] & 0x000f;
			txt = txt + sCnvAscii[tmp];
		}

		syc_hndlr.obtainMessage(SYC_HNDLR_CMD_LIST_DISP, len, dir, txt).sendToTarget();
	}
	/**
	 * Copies dat[start] to dat[start+data_len-1] into a new array by hex-encoding and decoding it,
	 * then posts it under MSG_ID. Only SYC_HNDLR_CMD_RCV_DATA_DISP reaches the ReceiveListener.
	 */
	static void DispSscData(int MSG_ID, byte[] dat, int start, int data_len)
	{
		String txt = "";
		if( dat != null && dat.length > 0 )
		{
			// This String decode serves only the debug log.
			String str = new String(dat);
			Log.d(TAG, "disPsccData data:" + str );
		}
		byte receiveByte[] = null;
		if( dat != null )
		{
			for (int i = start; i<data_len+start; i++)
			{
				int tmp = (dat[i] & 0x00f0) >> 4;
				txt = txt + sCnvAscii[tmp];
				tmp = dat[i] & 0x000f;
				txt = txt + sCnvAscii[tmp];
			}
		}
		Log.d(TAG, "DispSscData" + txt);
		receiveByte = SSCUtil.HexString2Bytes(txt);
		syc_hndlr.obtainMessage(MSG_ID, 0, 0, receiveByte).sendToTarget();
	}
	public static void usb_AttachedReceive(boolean attached)
	{
		// only a detach is forwarded to the listener
		if( attached == false )
		{
			syc_hndlr.sendEmptyMessage(USB_UN_ATTACHED);
		}
	}



}
