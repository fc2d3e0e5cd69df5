package com.selmetia.sscl;

public interface ECdata {

    static final int sTEXT_BUF_SIZ = (1024*2);

	static final int SDSS2000_SSC_DATA_MAX = (50 * 4);  // SSC data longest size (200bytes)

    /**
     * Nested in an interface, so the class is implicitly public static. Its fields keep normal
     * class rules.
     */
    class Receipt{    /* receipt information data structure						*/
        /**
         * 201 bytes, one more than the 200-byte maximum; name_len counts the bytes in use.
         */
        public byte[] name = new byte[SDSS2000_SSC_DATA_MAX + 1];
        public int    name_len = 0;
        public long   retail = 0;
    }

    /* SSC ACCESS STRUCTURE */
    static final byte SSC_ACC_SEQ   = 0x00;      /* 送信順に実施							*/
    static final byte SSC_ACC_RESP  = 0x01;      /* 送信順に送信結果取得、送信中断の場合 後続の送信を行わない*/
    static final byte SSC_ACC_END   = 0x02;      /* 一連の送信を終了							*/
    static final byte SSC_ACC_ADDR  = 0x03;      /* _SSC_ABST, _SSC_PST先頭アドレス			*/
    /**
     * Bit 0 flag. Its value 1 equals SSC_ACC_RESP, so the field it is stored in decides which is
     * meant.
     */
    static final byte SSC_ACC_ENC   = (1 << 0);  /* DATA 暗号化								*/
    static final byte SSC_ACC_PASS  = (0 << 0);  /* DATA 非暗号化							*/

    class SSCaccPrm {	        /* SSCアドレス構造体 12 byte			*/
	    byte	rty_num;		    /* リトライ回数 				(byte)	*/
	    byte	poll_num;		    /* POLL実施回数(最大255回) 	(byte)	*/
	    byte	poll_wait;		    /* WAKE_UP後Polling実施間隔 (byte)	*/
	    byte	wait_time;		    /* Polling前WAKE_UP実施間隔 (byte)	*/
	    byte	fec;			    /* 送信FEC,QMODE			(byte)	*/
	    byte	tx_lvl;		        /* 送信(LVL)			    (byte)  */
        byte	rx_lvl;		        /* 受信(-LVL)			    (byte)  */
	    byte	rsv;			    /* Reserved				    (byte)	*/
	    int		priv_code;		    /* 4 Byte の プライベートIDコード (int)		*/
	    short 	pass;		        /* SSC暗号化情報			                */
    }

    /**
     * Eight one-byte fields plus the 4-byte priv_code give 12; pass is not counted.
     */
    static final int SSCaccPrmSize = 12;

    /* SSC TX enc */
    static final int SSC_ENC_NOPASS = -1;  // キー未認証
    static final int SSC_ENC_NOENC  = -2;  // 暗号化禁止（暗号なし）

    static final int TMP_PRIVATE = 0x0001;

    class CardInfo {
        int    card1;
        int    card2;
        int    card3;
        int    card4;
        int    year;
        int    month;
        int    check;
    }

    /**
     * (3*4)+2 = 14, a fixed number not derived from the CardInfo fields.
     */
    static final int CardInfoSize = (3*4)+2;


}
