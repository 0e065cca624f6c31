/*
 * Writes error, warning, info and debug messages to the Android log only while ScanState reports
 * logging enabled. Each level builds the same layout: a tag and message pieces taken from the byte
 * table through decode, joined with the caller's tag and text.
 */
package net.melvivio.droidx3.common;

import android.util.Log;

public class DXLog 
{
	private static final byte[] encoded = {
				34, 40, 69, 31, 61, -61, -59, 20, -12, 35, -8
	};

	public static void logError(String tag, String msg)
	{
			if(ScanState.isLoggingEnabled()) {
			// The logged text is a decoded prefix, then the caller's tag, then a decoded
			// separator, then msg.
			Log.e(decode(0, 3, encoded[9]+1).intern(), decode(1, 0, -encoded[6]).intern() + tag + decode(3, 1, 0).intern() + msg);
		}
	}	
	
	public static void logWarn(String tag, String msg)
	{
		if(ScanState.isLoggingEnabled()) {
			Log.w(decode(0, 3, encoded[9]+1).intern(), decode(1, 0, -encoded[6]).intern() + tag + decode(3, 1, 0).intern() + msg);
		}
	}	
	
	public static void logInfo(String tag, String msg)
	{
		if(ScanState.isLoggingEnabled()) {
			Log.i(decode(0, 3, encoded[9]+1).intern(), decode(1, 0, -encoded[6]).intern() + tag + decode(3, 1, 0).intern() + msg);
		}
		
	}	
	
	public static void logDebug(String tag, String msg)
	{
		if(ScanState.isLoggingEnabled()) {
			Log.d(decode(0, 3, encoded[9]+1).intern(), decode(1, 0, -encoded[6]).intern() + tag + decode(3, 1, 0).intern() + msg);
		}		
	}
	
	// 인코딩된 바이트 배열에서 문자열을 복원한다.
	private static String decode(int len, int idx, int dstlen) {
		// The result is idx + 2 bytes long. The first byte is dstlen + 32, and each later byte
		// adds the next table entry, starting at index 7 - len.
		byte[] chars = new byte[idx + 2];

		int decrement = 7 - len;

		for(int i = 0, j = dstlen + 32; ; i++) {
			chars[i] = (byte) j;
			if (i == chars.length -1)
				break;

			j += encoded[decrement++];
		}

		// The hibyte constructor turns each byte into a char with a zero high byte, so negative
		// bytes become characters 128 to 255.
		return new String(chars, 0);
	}
}
