/*
 * Forwards each received broadcast's data string to one of two scanning services as a Bundle whose
 * int entry is 64. When ScanState's log level is 1, it first makes sure SettingController has a
 * context, then sends the bundle with one extra string entry to DroidXApkService. Otherwise it
 * sends the two-entry bundle to DroidXLibraryService. Every bundle key and the log text are built
 * at run time by decode from the shared byte table, and nothing is sent if the chosen service's
 * getInstance returns null.
 */
package net.melvivio.droidx3.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;
import net.melvivio.droidx3.standalone.data.SettingController;

public class PackageInstallReceiver extends BroadcastReceiver {

	/**
	 * Source table for decode, read through offsets computed inside decode and through single
	 * entries passed as decode arguments.
	 */
	private static final byte[] encodedBytes = {87, 87, 9, 68, -39, 6, -21, -21, -36, -8, -25, -18, -39, 6, -29, -24, -27, -12, -15, -13, -39, 6, -29, -24, -27, -12, -15, -13, -13, -21, -30, -19, -56, -24, -20, 0, -30, -19, 57, -54, -56, -16, -17, -27, 30, 7, -39, 6, -36, -4, -21, -27, -9, -25, -17, -13, -34, -6, -31, -11};
	
    private final String tag = PackageInstallReceiver.class.getSimpleName();

    /**
     * Replaced with a new InstallHandler on each level-1 broadcast; handleMessage posts through
     * this field, not through its own instance.
     */
    private InstallHandler handler = null;

    @SuppressLint("HandlerLeak")
    private final class InstallHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 1 : {
                    // 패키지 설치후 메시지처리
                    DroidXApkService droidXApkService = DroidXApkService.getInstance();
                    if (droidXApkService != null) {
                        // Default remove dialog mode is turned off before the bundle reaches the service.
                        ScanState.setDefaultRemoveDialogMode(false);
                        droidXApkService.sendMessage(msg.getData());
                    } else {
                        // The queued message comes from obtainMessage() with no arguments, so its
                        // what is 0 and it carries no data.
                        Message message = handler.obtainMessage();
                        handler.sendMessageDelayed(message, 500L);
                    }
                }
            }

            super.handleMessage(msg);
        }

    }
    	
    @Override
    public void onReceive(Context context, Intent intent) {

        DXLog.logDebug(tag, decode(encodedBytes[35], encodedBytes[35], encodedBytes[35] | 0xe) + intent.getDataString());

        // 패키지 설치시 처리
    	if (ScanState.getLogLevel() == 1) {
            handler = new InstallHandler();
            // The application context is passed so SettingController is not handed this receiver's
            // short-lived context.
            if (SettingController.getInstance() == null) {
                SettingController.SetContext(context.getApplicationContext());
            }
        	DroidXApkService droidXApkService = DroidXApkService.getInstance();
            Bundle bundle = new Bundle();
            // The first two entries match the library branch below; only this branch adds the
            // third string entry.
            bundle.putInt(decode(3, 1, encodedBytes[35]), 64);
            bundle.putString(decode(encodedBytes[35], encodedBytes[35] + 1, -encodedBytes[6]), intent.getDataString());
            bundle.putString(decode(3, 1, -encodedBytes[49]), decode(encodedBytes[35] + 1, encodedBytes[35] + 1, -encodedBytes[9]));

            ScanState.isTestMode();

            if (droidXApkService != null) {
            	droidXApkService.sendMessage(bundle);
            }
        } else {
            DroidXLibraryService libraryService = DroidXLibraryService.getInstance();
            if (libraryService != null) {
                Bundle data = new Bundle();
                data.putInt(decode(3, 1, encodedBytes[35]), 64);
                data.putString(decode(encodedBytes[35], encodedBytes[35] + 1, -encodedBytes[6]), intent.getDataString());

                libraryService.sendMessage(data);
            }
    	}
    }
    
    // 문자열 복호화
    private static String decode(int lengthKey, int valueKey, int offsetKey) {
    	// Each output byte is derived from the previous one, so only the first value comes
    	// straight from valueKey: 73 + 27*valueKey, cut to a byte.
    	int value = 73 + valueKey*27;
    	int offset = 4 + offsetKey*2;
    	int count = 0;
    	
    	// Length is 15 - 2*lengthKey: lengthKey 3 gives 9 bytes and 7 gives 1, while 8 or more
    	// gives a negative size and throws.
    	byte decoded[] = new byte[15 - 2*lengthKey];
    	
    	while (true) {
    		// The byte is written before the length check, so every call emits at least one byte.
    		decoded[count] = (byte)value;
    		count++;
    		if (count == decoded.length) {
    			// String(byte[], int) with high byte 0 maps each byte to the char of its unsigned
    			// value; intern returns one shared instance per text.
    			return (new String(decoded, 0)).intern();
    		}
    		// Next byte = previous - table[offset] - 19, with offset starting at 4 + 2*offsetKey
    		// and moving one entry per byte; for example, previous 100 with entry -5 gives 86.
    		value -= encodedBytes[offset];
    		offset++;
    		value -= 19;
    	}
    }
}
