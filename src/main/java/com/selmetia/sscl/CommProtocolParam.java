package com.selmetia.sscl;

/**
 * Fields written without modifiers are still public static final, as in any interface.
 */
public interface CommProtocolParam {

    /*** サイズ指定について ***/
    // サイズ指定は一般性を選ぶ場合は「byte」を使う
    // 「byte」ベースであれば全てのCPUでも対応可能
    // 変更サイズが大きい場合は「short」や「int」を使う
    // 但し、Androidでは「short or int」を一方が別のCPUでは非対応となる可能性あり
    // 「C」では本来サイズを判定して動作するが「JAVA」系では明示があれば動作
    // 「C」言語が「int」サイズが異なっても対応しているものを「JAVA」系では非対応
    static final int SIZE_UNSIGNED_SHORT = 2;
    static final int SIZE_SIGNED_SHORT = 2;

    /**
     * Counts 50 ms idle polls in ComProc.sComRecv: 100 polls = 5 s without data.
     */
    static final int sDEF_RECV_TMO = 100;
    /**
     * ComProc's buffers are twice this, 2048 bytes, and a received frame is capped at 1024.
     */
    static final int sRX_BUF_SIZ = 1024;
    static final int sMAX_HEX_DISP_LEN = 43;

    /*--------	Character			-------------*/
	static final byte RI_STX = 0x02;
	static final byte RI_ETX = 0x03;
	static final byte RI_CR = 0x0D;

    /*------------------------------------------------------------*/
    /*		     リターンコマンド定義								*/
    /*------------------------------------------------------------*/
    static final byte CMD_TAG_TIME_OVR = 0x41; /* タグタイムアウト  		*/
    static final byte CMD_TAG_ERR = 0x42; /* タグエラー (データ破損)*/
    static final byte CMD_FLASH_WRITE_ERR = 0x43; /* フラッシュ メモリ書き込みエラー */
    static final byte CMD_FLASH_ERASE_ERR = 0x44; /* フラッシュ メモリ消去エラー */
    static final byte CMD_FLASH_ERASE_ERR2 = 0x45; /* フラッシュ メモリ消去エラー */
    static final byte CMD_FLASH_ERASE_ERR3 = 0x46; /* フラッシュ メモリ消去エラー */
    static final byte CMD_FLASH_ERASE_ERR4 = 0x47; /* フラッシュ メモリ消去エラー */
    static final byte CMD_FLASH_ERASE_ERR5 = 0x48; /* フラッシュ メモリ消去エラー */
    static final byte CMD_FLASH_ERASE_BLK_SZ_ERR = 0x49; /* フラッシュ メモリ Block size ERROR */
    static final byte CMD_UART_TIME_OVR = 0x50; /* UART 受信タイムアウトエラー 	*/
    static final byte CMD_UART_SUM_ERR = 0x51; /* UART 受信 SUM エラー 		*/
    static final byte CMD_UART_CMD_ERR = 0x52; /* UART 受信コマンドエラー 		*/
    static final byte CMD_UART_DATA_NUM_ERR = 0x53; /* UART 受信データ数エラー	*/
    /**
     * Reply tags are compared only with the received tag rx_buf[1]. Several equal command codes
     * (0x30 with CMD_FELICA_POLL, 0x60 with CMD_APP_STOP, 0x61 with CMD_APP_RESUME), so direction
     * decides the meaning.
     */
    static final byte CMD_SSC_RCV_OK = 0x60; /* SSC受信応答(成功)			*/
    static final byte CMD_SSC_RCV_ERR = 0x61; /* SSC受信応答(エラー)		*/
    static final byte CMD_SSC_ENC_INIT_ERR = 0x69; /* SSC DATA暗号化鍵生成失敗	*/
    static final byte CMD_SSC_ENC_NO_INIT = 0x6A; /* SSC DATA暗号化鍵未生成	*/
    static final byte CMD_SSC_ENC_TMO = 0x6B; /* SSC DATA暗号化 一定時間通信断	*/
    static final byte CMD_ACK = 0x30; /* ACK 応答		 			*/
    static final byte CMD_NACK = 0x31; /* NAK 応答 	 				*/

    /*------------------------------------------------------------*/
    /* Control LEVEL定義										*/
    /*------------------------------------------------------------*/
    final byte PA_CTRL_AUTO_OFF = 0x01; /* PA 出力 自動制御 		*/
    final byte PA_CTRL_NO_OFF = 0x02; /* PA 出力 非制御		 	*/
    final byte PA_CTRL_FORCE_OFF = 0x03; /* PA 強制 OFF 			*/
    final byte PA_CTRL_FORCE_ON = 0x04; /* PA 強制 ON 		 	*/

    final byte MEMORY_ACCESS_ADD = 4;   // macro: used for calculate the offset
    /**
     * The cast is needed because 0x80 exceeds 127; it is stored as -128. The access byte ORs flags
     * in the top bits with a target in the low bits: WRITE | FORWARD | AIR_TX_BUF = 0xA1.
     */
    final byte DACC_WRITE = (byte)0x80;
    final byte DACC_ERASE = 0x40;
    final byte DACC_FORWARD = 0x20;
    final byte DACC_AIR_TX_BUF = (byte)(0x00 + 0x01);
    final byte DACC_AIR_RX_BUF = (byte)(0x00 + 0x02);
    final byte DACC_LED_BUF = (byte)(0x00 + 0x03);
    final byte DACC_FLASH_MEMORY = (byte)(0x00 + 0x04);


	/*------------------------------------------------------------*/
    /*		コマンド定義(OFFSET固定)							*/
    /*------------------------------------------------------------*/
    static final byte CMD_SLEEP = 0x22; /* スリープ				*/
    static final byte CMD_INSPECTION = 0x25; /* 検査情報				*/
    static final byte CMD_FELICA_POLL = 0x30; /* Felica Poll(ISO Poll→DACC_WRITE)*/
    static final byte CMD_ISO15693_POLL = 0x31; /* ISO15693 Poll(ISO Poll→DACC_WRITE)*/
    static final byte CMD_PA_CTRL = 0x32; /* PA 制御				*/
    static final byte CMD_SSC_RCV_LVL = 0x35; /* 受信レベル測定		*/
    static final byte CMD_BEEP = 0x41; /* ブザー制御			*/
    static final byte CMD_MEMORY_ACCESS = 0x50; /* フラッシュリード  	*/
    static final byte CMD_SSC_ENC_CONF = 0x58; /* SSC DATA暗号化設定 	*/
    static final byte CMD_SSC_ENC_POLL = 0x59; /* SSC DATA暗号化設定確認 */
    static final byte CMD_SSC_ENC_SEND = 0x5A; /* SSC DATA暗号化鍵送信  */
    static final byte CMD_SSC_ENC_TERM = 0x5B; /* SSC DATA暗号化終了  	*/
    static final byte CMD_APP_STOP = 0x60; /* Index SPR STOP(休止)	*/
    static final byte CMD_APP_RESUME = 0x61; /* Index DATA SPR START 	*/
    static final byte CMD_VER = 0x62; /* Version Display if R	*/
    static final byte CMD_ID = 0x63; /* ID Get				*/
    static final byte CMD_IO_CTRL = 0x75; /*LED ON/OFF制御			*/

    static final byte SSC_TX_FEC = 0x07;
    static final byte SSC_TX_QMODE = 0x06;
    static final byte SSC_TX_LVL_MSK = 0x3F;
    /**
     * 255 - 38 = 217 and 1023 - 16 = 1007 bytes.
     */
    static final int SSC_MAX_DATA_FEC = (255 - 38);
    static final int SSC_MAX_DATA = (1023 - 16);

    /**
     * The cast keeps 0xF0 in a byte as -16; the derived values are 0xF0, 0xF1 and 0xF2.
     */
    static final byte SSC_INTERNAL = (byte)0xF0; /* Reserved for internal use only			*/
    static final byte SSC_PRV_RX_PKT = SSC_INTERNAL;     /* プライベートIDPing要求					*/
    static final byte SSC_PRV_TX_PKT = (byte)(SSC_INTERNAL+1); /* プライベートIDPing応答					*/
    static final byte SSC_PRV2RX_PKT = (byte)(SSC_INTERNAL+2); /* プライベートID2 Ping要求					*/





}
