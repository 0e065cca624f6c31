/*
 * Shows a stop-confirmation dialog on a transparent, undimmed, title-less window. Title, message
 * and button labels come from string resources whose names decode builds. Any label that fails to
 * load or is blank gets a decoded built-in text instead. Confirming stops the service, either with
 * an explicit intent (log level 1) or through DroidXLibraryManager. Both buttons finish the
 * activity with no transition animation.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.manager.library.DroidXLibraryManager;

public class DialogNotificationServiceStop extends Activity {
	/**
	 * Taken once from the class, so the intent names the service directly.
	 */
	private static final String serviceClassName = DroidXApkService.class.getName();
	
	/**
	 * null until onCreate; null or blank after the resource lookup selects the fallback text.
	 */
	private String titleText = null;
	private String messageText = null;
	private String positiveLabel = null;
	private String negativeLabel = null;
	
	private static final short[] encodedShorts = {51, -126, 0, 106, 3326, 3375, 3378, 3377, 3384, 3395, 3327, 3366, 3383, 3359, 3385, 3363, 3369, 3374, 3386, 3359, 3368, 3385, 3378, 3370, 3378, 3352, 3371, 3377, 3371, 3389, 3358, 3380, 3358, 3372, 3390, 3366, 3374, 6536, 3371, 3374, 3381, 3367, 3379, 3361, 3379, 3359, 3370, 3393, 3357, 3371, 7177, 3361, 3379, 3359, 3370, 3393, 3346, 3392, 3358, 4100, 2252, 5716, -14712, 17607, 7397, -3936, 8104, 9064, -2281, 7449, 4520, -17607, 3386, 3359, 3368, 3385, 3378, 3370, 3378, 3352, 3371, 3377, 3371, 3389, 3351, 3383, 3361, 3380, 3379};
	/**
	 * Gives seed & 29 = 4 and (seed & 55) & 31 = 6 for decode lengths, and seed - 2 = 68 for a
	 * table offset.
	 */
	private static int seed = 70;
	
	// Builds a string from a running sum over the encoded short table
	private static String decode(int length, int tableOffset, int value) {
		value += 68;
		// The result has length + 2 chars and reads length + 1 deltas, e.g. 16 gives 18 chars.
		length += 2;
		int pos = 0;
		short[] table = encodedShorts;
		// Reading starts at 72 - tableOffset, e.g. 34 starts at index 38 and 0 starts at 72.
		int index = 72 - tableOffset;
		char[] chars = new char[length];
		length--;
		while (true) {
			chars[pos] = (char)value;
			if (pos == length) {
				return new String(chars).intern();
			}
			pos++;
			short delta = table[index];
			index++;
			// The (char) cast above keeps the low 16 bits, so large start values such as 49368
			// still fit.
			value = value - delta + 3372;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the dialog is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		
		// Each lookup has its own try, so one missing name leaves only that field null and the
		// rest still load.
		try {
			// decode(4, 34, 47) is the resource type shared by all four lookups, since seed & 29 =
			// 4.
			titleText = getString(getResources().getIdentifier(decode(16, (encodedShorts[2]), ((encodedShorts[2]) | 47)), decode((seed & 29), 34, (47)), getPackageName()));
		}catch(Exception e) {
		}
		
		try {
			messageText = getString(getResources().getIdentifier(decode((18), 54, (47)), decode((seed & 29), 34, 47), getPackageName()));
		}catch(Exception e) {
		}		
		
		try {
			positiveLabel = getString(getResources().getIdentifier(decode(7, 21, 29), decode((seed & 29), 34, 47), getPackageName()));
		}catch(Exception e) {
		}
		
		try {
			negativeLabel = getString(getResources().getIdentifier(decode(((seed & 55)&31), 29, 29), decode((seed & 29), 34, 47), getPackageName()));
		}catch(Exception e) {
		}
		
		if(titleText == null || titleText.trim().equals("")) {
			// seed - 2 = 68 starts this fallback at table index 4.
			titleText = decode((7 + 6), (seed - 2), encodedShorts[2]);
		}

		if(messageText == null || messageText.trim().equals("")) {
			messageText = decode((12), 13, 49368);
		}

		if(positiveLabel == null || positiveLabel.trim().equals("")) {
			// encodedShorts[2] is 0, so this fallback is 2 chars long and starts reading at index
			// 72 - 22 = 50.
			positiveLabel = decode(encodedShorts[2], encodedShorts[2]+22, 54801);
		}

		if(negativeLabel == null || negativeLabel.trim().equals("")) {
			negativeLabel = decode(encodedShorts[2], encodedShorts[2]+35, 52644);
		}

		ad.setTitle(titleText);
		ad.setMessage(messageText);
		
		ad.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				if(ScanState.getLogLevel() == 1) {
					// The service is named by its class in this package: an implicit intent is refused.
					Intent intent = new Intent().setClassName(getPackageName(), serviceClassName);
					
					stopService(intent);
				}else {
					DroidXLibraryManager.getInstance().stopService();
				}
				
				// overridePendingTransition(0, 0) right after finish suppresses the exit
				// animation.
				finish();
				overridePendingTransition(0, 0);
			}			
		});
		
		ad.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				overridePendingTransition(0, 0 );
			}			
		});
		
		// Back cannot dismiss the dialog; only its two buttons close the activity.
		ad.setCancelable(false);
		ad.show();
	}
}
