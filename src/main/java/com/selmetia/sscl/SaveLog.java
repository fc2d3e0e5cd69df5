/*
 * Writes a string to the Android debug log under tag sdi.
 */
package com.selmetia.sscl;

import android.util.Log;

public class SaveLog {
	SaveLog(){
	}

	public void PutStr(String str)
	{
		Log.d("sdi", str);
	}
}
