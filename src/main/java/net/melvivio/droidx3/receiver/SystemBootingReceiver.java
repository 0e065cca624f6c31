/*
 * Opens ActivityDummy in a new task kept out of recents when the received action equals a string
 * built by decode; any other action is ignored.
 */
package net.melvivio.droidx3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.standalone.activity.ActivityDummy;

public class SystemBootingReceiver extends BroadcastReceiver {
   
	private static final byte[] encodedBytes = { 97, -110, -74, -122, 38, -6, 1, -15, 8, -43, 45, 0, 5, -11, 5, -7, -21, 19, -2, 2, 4, 13, -17, 13, 13, 0, 5, 11, -28, 12, -2, 3, -4, -7, 15, -15, -1, -36, 50, 19, -2, 2, 4, 13, -17, 13, -82, 83, 1, -19, 17, 2, -15, -1, -67, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 51, 2, 17, -11, 6, -1, -64, 20, 13, 0, 5, 11, -28, 12, -2, 3, -4, -7, 15, -15, -1 };
	
    // 문자열 복호화
    private static String decode(int lengthKey, int valueKey, int offsetKey) {
		// The array holds 36 - lengthKey bytes and the first byte is 97 - valueKey; each next byte
		// adds table[offset], starting at 55 - offsetKey, so 97 followed by entry 5 gives 102.
		// Unlike the other receivers' decoders, this one does not intern its result; the callers
		// do.
		int value = 97 - valueKey;
		int length = 36 - lengthKey;
		byte decoded[] = new byte[length];
		int index = 0;
		int offset = 55 - offsetKey;
		byte source[] = encodedBytes;
		do {
	  		decoded[index] = (byte)value;
	  		if (index++ == length - 1)
	    		return new String(decoded, 0);
	  		value += source[offset];
	  		offset++;
		} while (true);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // equals compares content, so the intern() call has no effect on whether the action
        // matches.
        if (action.equals(decode(encodedBytes[11], encodedBytes[11], encodedBytes[11]).intern())) {
            DXLog.logDebug(decode(encodedBytes[34], encodedBytes[57], encodedBytes[69]).intern(), decode(encodedBytes[20], encodedBytes[20] | 0x1b, encodedBytes[20] | 0x1b).intern());
            Intent intent2 = new Intent(context, ActivityDummy.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver's
            // non-activity Context, and EXCLUDE_FROM_RECENTS keeps the new task out of the
            // recent-apps list.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent2);
        }

    }

}
