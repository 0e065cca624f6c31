/*
 * Stops a notice when a watched process is gone. Each broadcast carries a process-name extra. If
 * that extra is missing or blank, or if no running app process (log level 1) or service (log level
 * 2) has that exact name, the receiver cancels notification -60876 and the alarm broadcast aimed
 * at this receiver. The Context from onReceive is stored in a field that cancelAlarm reads, so
 * cancelAlarm only works after onReceive has set it.
 */
package net.melvivio.droidx3.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;

import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;

public class ParentCheckReceiver extends BroadcastReceiver {
	private static final byte[] encodedBytes = {89, -106, -59, -67, -8, -12, 4, -4, -10, -1, -5, -26, 4, -13, -6, -9, -24, 4, -20, 6, -18, -12, -24, -24, 6, -16, -13, 77, -40, -54, -7, 73, -53, -40, -12, 77, -76, -26, 8, -17, -8, -18, 4, -24, -2, -27, 18, -22, -8, -12, 4, -4, -10, -1, -5, -26, 4, -13, -6, 8, -24, 8, -24, 6, -16, -13, 14, -22, 6, -19, 1};
    private final String tag = ParentCheckReceiver.class.getSimpleName();
    /**
     * Set at the start of each onReceive and null until the first broadcast.
     */
    private Context context = null;

    /**
     * 데이터 복호화
     */
	private static String decode(int startValue, int offsetKey, int lengthKey) {
		// The first byte is 80 + startValue, the array holds 5 + lengthKey bytes, and table reads
		// begin at 4 + offsetKey.
		int value = 80 + startValue;
    	int length = 5 + lengthKey;
    	int index = -1;
    	int offset = 4 + offsetKey;
		
		byte decoded[] = new byte[length];
		// length now holds the last index, so the loop stops right after writing that slot;
		// lengthKey -5 gives an empty array and the first write throws.
		length--;
		
    	while (true) {
    		index++;
    		decoded[index] = (byte)value;
    		if (index == length) {
    			return (new String(decoded, 0)).intern();
    		}
    		// Next byte = previous - table[offset] - 7; for example, previous 110 with entry 3
    		// gives 100.
    		value -= encodedBytes[offset];
    		value -= 7;
    		offset++;
    	}
	}
	
	private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(decode(-encodedBytes[39], 37, encodedBytes[70] - 1));
        Intent i = new Intent(context, ParentCheckReceiver.class);
        // getBroadcast with the same component and request code 0 yields a PendingIntent equal to
        // one made the same way, since extras are ignored in the match, so cancel removes any
        // alarm set with it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
        alarmManager.cancel(pending);
    }
	
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // A null extra and an all-whitespace one take the same early-exit path.
        String processName = intent.getStringExtra(decode(-encodedBytes[18], 41, -encodedBytes[47]));

        if (processName == null || processName.trim().length() == 0) {
            DXLog.logDebug(tag, decode(encodedBytes[70] - 1, encodedBytes[46], encodedBytes[46] - 3));
            NotificationManager nm = (NotificationManager) this.context.getSystemService(decode(30, encodedBytes[70] - 1, -encodedBytes[30]));
            // cancel only removes the notification if this id equals the one it was posted with;
            // the not-running path below uses the same id.
            nm.cancel(-60876);
            cancelAlarm();
            return;
        } else {
            boolean running = false;
            ActivityManager manager = (ActivityManager) this.context.getSystemService(decode(-encodedBytes[39], 11, 3));

            // Level 1 matches app process names and level 2 matches service process names. Any
            // other level leaves running false, so everything is cancelled.
            if (ScanState.getLogLevel() == 1) {

                List<RunningAppProcessInfo> listAppInfo = manager.getRunningAppProcesses();

                Iterator myAppIterator = listAppInfo.iterator();
                do {
                    if (!myAppIterator.hasNext()) {
                        break;
                    }

                    RunningAppProcessInfo info = (RunningAppProcessInfo) myAppIterator.next();

                    // This is an exact, case-sensitive match, and the first hit ends the loop.
                    if (info.processName.equals(processName)) {
                        running = true;
                        break;
                    }

                } while (true);
            } else if (ScanState.getLogLevel() == 2) {
                // Only up to 1000 running services are returned, so a process beyond that cap is
                // treated as not running.
                List<RunningServiceInfo> listServiceInfo = manager.getRunningServices(1000);
                Iterator myAppIterator = listServiceInfo.iterator();

                do {
                    if (!myAppIterator.hasNext()) {
                        break;
                    }

                    RunningServiceInfo info = (RunningServiceInfo) myAppIterator.next();

                    if (info.process.equals(processName)) {
                        running = true;
                        break;
                    }

                } while (true);
            }

            // Reached with running still false when no entry matched or the log level was neither
            // 1 nor 2.
            if (!running) {
                DXLog.logDebug(tag, decode(encodedBytes[70] - 1, encodedBytes[46], encodedBytes[46] - 3));
                NotificationManager nm = (NotificationManager) this.context.getSystemService(decode(30, encodedBytes[70] - 1, -encodedBytes[30]));
                nm.cancel(-60876);
                cancelAlarm();
            }
        }
    }

}
