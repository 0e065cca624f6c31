/*
 * Walks through the package names of one ScanState result set and shows a non-cancelable dialog
 * for each one, whose positive button launches a system activity for that package. onCreate shows
 * the first dialog. After that, the cancel button, onActivityResult and the checks for missing
 * packages all move on through advanceOrFinish, using the shared currentIndex and lastIndex. After
 * the last package, results for packages that are no longer installed are removed from ScanState,
 * and a completion message goes to the service chosen by the log level before the activity closes.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.common.DXLog;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.engine.ScanResult;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

/**
 * Asks the user, one package at a time, to remove the apps found by the scan
 * and reports back to the running service when all of them have been handled.
 */
public class DialogUnInstall extends Activity {

	private final String TAG = DialogUnInstall.class.getSimpleName();
	/**
	 * Filled in onCreate in the result map's iteration order, which is the order the dialogs
	 * appear in.
	 */
	private ArrayList packageNames = null;
	/**
	 * Index of the package whose dialog is showing; it stays -1 until onCreate shows the first
	 * one.
	 */
	private int currentIndex = -1;
	/**
	 * Set to size minus one, so an empty result set gives -1 and onCreate finishes at once.
	 */
	private int lastIndex = 0;
	/**
	 * The dialog texts are refilled by loadStrings for every package, because the message holds
	 * that package's label.
	 */
	private String titleText = null;
	private String messageText = null;
	private String positiveText = null;
	private String negativeText = null;

	/**
	 * True selects result set 1 and false selects set 3, both when building the list and when
	 * pruning in advanceOrFinish.
	 */
	private boolean listAll = true;

	/**
	 * Taken from the launching intent and only handed back to the apk service in advanceOrFinish.
	 */
	private String pendingPackage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window has no title, a transparent background and no dimming, so only the
		// AlertDialog shows over whatever lies beneath.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// When the extra is absent, the default true selects result set 1.
		listAll = getIntent().getBooleanExtra(decodeString(54769, 71, key + 2), true);

		pendingPackage = this.getIntent().getStringExtra(decodeString(54769, key | 0x49, 35));

		packageNames = new ArrayList();

		if (this.listAll){
			Map<String, ScanResult> results = ScanState.getResults(1);

			for (Map.Entry<String, ScanResult> entries : results.entrySet()) {

				ScanResult result = entries.getValue();
				packageNames.add(result.getPackageName());
			}
			lastIndex = packageNames.size()-1;
		}else{
			Map<String, ScanResult> results = ScanState.getResults(3);

			for (Map.Entry<String, ScanResult> entries : results.entrySet()) {

				ScanResult result = entries.getValue();
				packageNames.add(result.getPackageName());
			}
			lastIndex = packageNames.size()-1;
		}

		// Starting from -1, this shows the first package when the list has at least one entry.
		// Otherwise it finishes with no animation, and unlike advanceOrFinish it sends no message
		// to any service.
		if (currentIndex < lastIndex && packageNames.get(currentIndex+1) != null){
			currentIndex++;
			showUninstallDialog((String)packageNames.get(currentIndex));
		}else{
            DialogUnInstall.this.finish();
			this.overridePendingTransition(0, 0);
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DXLog.logDebug(TAG, decodeString(54792, 0, 24));
		// Request code 1 matches the startActivityForResult call in the positive button. The
		// result code is ignored, so the next package follows whether or not the user went through
		// with the action.
		if (requestCode == 1) {
			advanceOrFinish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the dialog for the given package with localized texts.
	 * The positive button starts the system activity for the package and waits for its result.
	 * This dialog is shown sequentially by the calls from {@link #onCreate(Bundle)}
	 * or {@link #onActivityResult(int, int, Intent)}.<br>
	 *
	 * @param targetPackage Package name the dialog is shown for.
	 *
	 */
	private void showUninstallDialog(final String targetPackage){

		PackageManager pm = getPackageManager();
		ApplicationInfo ai;

		try{
			// getApplicationInfo throws NameNotFoundException for a package that isn't installed,
			// and that package is skipped.
			ai = pm.getApplicationInfo(targetPackage, 0);
		} catch(final PackageManager.NameNotFoundException e) {
			advanceOrFinish();
			return;
		}

		// Not installed
		if (ai == null) {
			advanceOrFinish();
			return;
		}

		loadStrings(ai.loadLabel(pm).toString());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder
				.setTitle(this.titleText)
				.setMessage(messageText)
				.setPositiveButton(
						positiveText,
						new DialogInterface.OnClickListener() {
							// Table of deltas read only by this listener's decodeBytes.
							private static final byte[] encodedBytes = {38, 60, 126, 126, 18, -5, 19, 2, -1, 0, -49, 64, 10, 11, -10, 14, 11, -65, 56, 7, 22, -6, 11, 4, -59, 27, 6, 12, -2, 20, -10, -10, 7, 13, -5, 11, 3};
							private String packageName;
							private DialogUnInstall activity;

							{
								// The instance initializer captures the activity and the target
								// package for use when the button is clicked.
								this.activity = DialogUnInstall.this;
								this.packageName = targetPackage;
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {

								PackageManager pm = activity.getPackageManager();
								ApplicationInfo ai;

								try{
									// Checks the package again at click time, because it may have
									// been removed while the dialog was open.
									ai = pm.getApplicationInfo(packageName, 0);
								} catch(final PackageManager.NameNotFoundException e) {
									activity.advanceOrFinish();
									return;
								}

								// Not installed
								if (ai == null) {
									activity.advanceOrFinish();
									return;
								}

								ai.loadLabel(activity.getPackageManager());

								final byte seed = encodedBytes[9];
								// The intent action and the Uri scheme both come from decodeBytes,
								// with all three arguments set to one seed.
								Intent intent = new Intent(decodeBytes(seed, seed, seed).intern());
								final int seed2 = -encodedBytes[8];
								Uri uri = Uri.fromParts(decodeBytes(seed2, seed2, seed2).intern(), packageName, null);
								intent.setData(uri);

								// Request code 1 brings control back through onActivityResult,
								// which moves on to the next package.
								activity.startActivityForResult(intent, 1);
							}

							// The length is 28 - lengthSeed * 21, the first byte is valueSeed * 15
							// + 97, and each later byte adds the table entry from offsetSeed * 27
							// + 4 onward, minus 5.
							private static String decodeBytes(int valueSeed, int lengthSeed, int offsetSeed) {
								int index = 0;
								int length = 28 - lengthSeed * 21;
								int value = valueSeed * 15 + 97;
								byte[] table = encodedBytes;
								int position = offsetSeed * 27 + 4;
								byte[] buf = new byte[length];
								int last = length - 1;

								while (true) {
									buf[index] = (byte) value;

									if (index == last) {
										return new String(buf, 0);
									}

									index++;
									value = value + table[position++] - 5;
								}
							}
						});
		alertDialogBuilder.setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package stays installed and the sequence moves on.
						advanceOrFinish();
					}
				});

		// Back presses and outside taps cannot dismiss the dialog, so each package ends through
		// one of the two buttons.
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Loads the dialog texts from string resources and puts the application label into the message.
	 * If a resource is missing or blank, a built-in default text is used instead.
	 *
	 * @param applicationLabel Provided application label.
	 */
	private void loadStrings(String applicationLabel) {
		try{
			// A missing resource gives identifier 0, and getString then throws. The catch turns
			// that into an empty string, and the blank checks below swap in a built-in text.
			titleText = getString(getResources().getIdentifier(decodeString(54752, 50, key | 9), decodeString(54754, -encodedChars[2], 38), getPackageName()));
		}catch(Exception e){
			titleText = "";
		}

		try{
			messageText = getString(getResources().getIdentifier(decodeString(54752, -encodedChars[3], 27), decodeString(54754, -encodedChars[2], 38), getPackageName()));
		}catch(Exception e){
			messageText = "";
		}

		try{
			positiveText = getString(getResources().getIdentifier(decodeString(key | 0xD5E0, key - 1, 35), decodeString(54754, -encodedChars[2], 38), getPackageName()));
		}catch(Exception e){
			positiveText = "";
		}

		try{
			negativeText = getString(getResources().getIdentifier(decodeString(key | 0xD5E0, 78, -encodedChars[3]), decodeString(54754, -encodedChars[2], 38), getPackageName()));
		}catch(Exception e){
			negativeText = "";
		}

		if (titleText == null || titleText.trim().equals(""))
			titleText = decodeString(key | 0xEE9, 11, 32);

		if (messageText == null || messageText.trim().equals(""))
			messageText = decodeString(key | 0xEE9, (key | 0xEE9) & 0x190, 0);

		if (positiveText == null || positiveText.trim().equals(""))
			positiveText = decodeString(0, key, 42);

		if (negativeText == null || negativeText.trim().equals(""))
			negativeText = decodeString(2157, key | 0x40, (key | 0x40) >>> 1);

		// The placeholder is replaced after the defaults are applied, so a default message also
		// gets the label.
		messageText = messageText.replace(decodeString(54832, key | 0x41, (key | 0x41) >>> 1), applicationLabel);		
	}

	/**
	 * Table of deltas for decodeString: each step subtracts one entry and adds 1783.
	 */
	private static final short[] encodedChars = {16, -30, -83, -36, 2915, 5579, 2171, -18069, 12819, 9119, 4443, -697, -2261,
			-12725, 19195, 5735, -117, -2745, 2570, 5860, 1755, -18003, 1819, 18004, -120, -12557, 12735, 6515, 7475,
			-3870, 5860, 2931, -19196, 1836, 1753, 17915, -1597, 8499, -17677, 13295, 2427, 3547, -12163, 1809, 1778,
			1756, 1806, 1763, 1808, 1781, 1781, 1766, 1794, 1777, 1784, 1763, 1808, 1773, 1778, 1775, 1790, 1787, 1789,
			1756, 4947, 1782, 1785, 1792, 1778, 1790, 1772, 1790, 1770, 1781, 1804, 1768, 1782, 1763, 1808, 1769, 1795,
			1772, 1772, 1805, 1766, 1796, 1789, 1764, 1796, 1775, 1781, 1776, 1800, 1789, 1762, 1778, 1792, 1794, 1790,
			1788, 1778, 1778, 1782, 1802, 1772, 1783, 1796, 1762, 1794, 1772, 1791, 1790, 1790, 1788, 1778, 1778, 1782,
			1802, 1772, 1783, 1796, 1769, 1791, 1769, 1783, 1801, 1777, 1785, 5588, 1772, 1790, 1770, 1781, 1804, 1757,
			1803, 1769, 2915, 5579, 2171, -18069, 12819, 9119, 4443, -697, -16769, 18026, -120, 1763, 1772, 1772, 1805,
			1766, 1796, 1852, 1730, 1758, 1820, 1746, 1778, 1782, 1802, 1772, 1783, 1858, 1783, 1783};
	/**
	 * Mixed into many decodeString arguments, so every call that uses it depends on its value.
	 */
	private static int key = 20;
	/**
	 * Position is incremented before each character, so the first delta read is at 148 - offset.
	 * The length is 44 - lengthDelta, the first character is 54869 - seed, and the result is
	 * interned.
	 */
	private static String decodeString(int seed, int offset, int lengthDelta) {
		int value = 54869 - seed;
		int length = 44 - lengthDelta;
		int position = 147 - offset;
		short[] table = encodedChars;
		char[] chars = new char[length];
		int index = 0;
		int last = length + -1;

		while (true) {
			position++;
			chars[index] = (char) value;

			if (index == last) {
				return new String(chars).intern();
			}

			index++;
			value = value - table[position] + 1783;
		}
	}


	private void advanceOrFinish() {
		// Uses the same condition as onCreate: the next package is shown unless this was the last
		// index or the next name is null.
		if (currentIndex < lastIndex && packageNames.get(currentIndex+1) != null){
			currentIndex++;
			showUninstallDialog((String)packageNames.get(currentIndex));
		}else{
			// Names and map keys are copied into parallel lists, so the removals below happen
			// while no iteration over the map is running.
			List uninstalledPackageNames = new ArrayList();
			List uninstalledPackageNamesKeys = new ArrayList();

			if (this.listAll){
				Map<String, ScanResult> results = ScanState.getResults(1);

				for (Map.Entry<String, ScanResult> entries : results.entrySet()) {

					ScanResult result = entries.getValue();
					uninstalledPackageNames.add(result.getPackageName());
					uninstalledPackageNamesKeys.add(entries.getKey());
				}
			}else{
				Map<String, ScanResult> results = ScanState.getResults(3);

				for (Map.Entry<String, ScanResult> entries : results.entrySet()) {

					ScanResult result = entries.getValue();
					uninstalledPackageNames.add(result.getPackageName());
					uninstalledPackageNamesKeys.add(entries.getKey());
				}
			}

			// Drop the results of packages that are no longer installed
			for (int i = 0; i < uninstalledPackageNamesKeys.size(); i++){
				String p = (String)uninstalledPackageNames.get(i);

				try {
					// getPackageInfo throws for a package that is not installed, and its result is
					// then removed from the same set by its map key.
					getApplicationContext().getPackageManager().getPackageInfo(p, 0);
				} catch (PackageManager.NameNotFoundException e) {
					ScanState.getResults(listAll ? 1 : 3).remove(uninstalledPackageNamesKeys.get(i));
				}
			}

			// Log level 1 sends the completion message to the apk service, and any other level
			// sends it to the library service, whose bundle leaves out pendingPackage. A null
			// instance means no message is sent.
			if (ScanState.getLogLevel() == 1) {
				DroidXApkService apkService = DroidXApkService.getInstance();

				if (apkService != null) {
					Bundle params = new Bundle();
					// Code 48 is sent together with the flag and the package under the same keys
					// onCreate read from its intent.
					params.putInt(decodeString(54769, 101, 35), 48);
					params.putBoolean(decodeString(54769, 71, key + 2), listAll);
					params.putString(decodeString(54769, key | 0x49, 35), pendingPackage);

					apkService.sendMessage(params);
				}
			}else {
				DroidXLibraryService dls = DroidXLibraryService.getInstance();

				if (dls != null) {
					Bundle params = new Bundle();
					params.putInt(decodeString(54769, 101, 35), 48);
					params.putBoolean(decodeString(54769, 71, key + 2), listAll);

					dls.sendMessage(params);
				}				
			}
			// Finishes with no transition animation, as in onCreate.
			DialogUnInstall.this.finish();
			this.overridePendingTransition(0, 0);
		}
	}

}
