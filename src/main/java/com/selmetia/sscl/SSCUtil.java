package com.selmetia.sscl;

/**
 * Hex text of SSC data: two upper-case digits per byte, high nibble first, as DispHexCmd shows it.
 */
public class SSCUtil {

	/**
	 * 0x3A, 0x0F gives "3A0F". Null gives null.
	 */
	public static String bytesToHexString(byte[] src)
	{
		if (src == null) {
			return null;
		}
		StringBuilder txt = new StringBuilder();
		for (int i = 0; i < src.length; i++) {
			txt.append(SSCstudioApi.sCnvAscii[(src[i] & 0x00f0) >> 4]);
			txt.append(SSCstudioApi.sCnvAscii[src[i] & 0x000f]);
		}
		return txt.toString();
	}

	/**
	 * "3A0F" gives 0x3A, 0x0F. Null gives null.
	 */
	public static byte[] HexString2Bytes(String src)
	{
		if (src == null) {
			return null;
		}
		byte[] ret = new byte[src.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}
}
