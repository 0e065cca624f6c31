/*
 * Turns a storage broadcast's data URI into a path and forwards it, with the int value 65, to a
 * scanning service. The path is the URI string minus a leading prefix; only the length of a
 * decoded string decides how many characters are cut. With log level 1 the path goes to
 * DroidXApkService together with an extra string entry; otherwise it goes to DroidXLibraryService
 * without that entry.
 */
package net.melvivio.droidx3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

public class SDCardMountedReceiver extends BroadcastReceiver {

	private static final byte[] encodedBytes = {1, 22, -51, -80, 29, 29, 19, -17, 15, 26, 46, 1, 28, 28, 43, 15, 32, 25, 46, 1, 36, 31, 34, 19, 22, 20, 46, 1, 36, 31, 34, 19, 22, 20, 20, 28, 37, 26, 11, 25, 56, 43, 12, -42, 62, 63, 35, 13, 24, 43, 21, 29, 33, -63, 61, 63, 23, 24, 34, -23, 0, 46, 1, 33, 29, 29, 19, 20, 43, 11, 45, 14};
	
    private final String tag = SDCardMountedReceiver.class.getSimpleName();
    
    // 문자열 복호화
	private static String decode(int lengthKey, int offsetKey, int valueKey) {
    	// offset is incremented before each read, so the first table entry used is 61 - offsetKey;
    	// the array holds 24 - lengthKey bytes and the first byte is 102 - valueKey.
    	int offset = 60 - offsetKey;
    	int length = 24 - lengthKey;
    	int value = 102 - valueKey;
    	byte source[] = encodedBytes;
    	byte decoded[] = new byte[length];
    	int index = 0;
		do {
			decoded[index] = (byte)value;
			if (index++ == decoded.length - 1)
				return (new String(decoded, 0)).intern();
			offset++;
			// Next byte = previous + table entry - 26; for example, previous 100 with entry 30
			// gives 104.
			value = value + source[offset] - 26;
		} while (true);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    
    	// If the URI string is shorter than the decoded text, substring throws
    	// StringIndexOutOfBoundsException.
    	String path = intent.getData().toString().substring(decode(-encodedBytes[7], -encodedBytes[7] | 0x28, encodedBytes[60]).length());

    	DXLog.logDebug(tag, decode(encodedBytes[60], encodedBytes[56], encodedBytes[6]) + path);

    	if (ScanState.getLogLevel() == 1) {
        	DroidXApkService droidXApkService = DroidXApkService.getInstance();

        	// When the service instance is null, no bundle is built and the event is dropped.
        	if (droidXApkService != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(decode(encodedBytes[8], -encodedBytes[2], -encodedBytes[2] & 0xe), 65);
                bundle.putString(decode(encodedBytes[42], encodedBytes[60], encodedBytes[60] + 2), path);
                bundle.putString(decode(encodedBytes[8], encodedBytes[14], encodedBytes[14] & 6), decode(encodedBytes[38], encodedBytes[46], encodedBytes[46] & 0xe));
            	droidXApkService.sendMessage(bundle);
        	}
        } else {
            DroidXLibraryService libraryService = DroidXLibraryService.getInstance();
            if (libraryService != null) {
                Bundle data = new Bundle();
                data.putInt(decode(encodedBytes[8], -encodedBytes[2], -encodedBytes[2] & 0xe), 65);
                data.putString(decode(encodedBytes[42], encodedBytes[60], encodedBytes[60] + 2), path);

                libraryService.sendMessage(data);
            }
        }
    }
}
