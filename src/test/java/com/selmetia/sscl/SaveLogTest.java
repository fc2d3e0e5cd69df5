/*
 * Checks that SaveLog.PutStr writes its text to the Android log at debug level under the tag
 * "sdi", read back through Robolectric's ShadowLog.
 */
package com.selmetia.sscl;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SaveLogTest {
	@Test
	public void putStrLogsAtDebugUnderSdi() {
		new SaveLog().PutStr("ssc log line");
		assertTrue(ShadowLog.getLogsForTag("sdi").stream()
				.anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("ssc log line")));
	}
}
