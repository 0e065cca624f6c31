/*
 * Walks the keys of one ScanState result set and asks about one file path at a time on a
 * transparent, undimmed window. A boolean intent extra picks result set 2 or 4; an empty set
 * finishes at once. Each answer either deletes the file, dropping its key on success, or skips it.
 * Then the next path reopens the dialog. After the last path, a Bundle tagged 48 or 49 by log
 * level goes to DroidXApkService or DroidXLibraryService, and the activity finishes. Labels are
 * reloaded for every file so the message can carry that file's path.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Iterator;

import net.melvivio.droidx3.apk.DroidXApkService;
import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.library.com.welcomeloan.mobile.DroidXLibraryService;

/**
 * 삭제 여부를 알기 위한 다이얼로그
 */
public class DialogRemoveFile extends Activity {
	/**
	 * Shared by onCreate and both button listeners. remove() on it drops the current key from the
	 * keySet it iterates.
	 */
	private Iterator<String> fileIterator = null;
	
	private String titleText = null;
	private String messageText = null;
	private String positiveLabel = null;
	private String negativeLabel = null;
	
	/**
	 * Defaults to true when the extra is absent, and is sent back unchanged in the final Bundle.
	 */
	private boolean listAll = true;
	
	private static final short[] encodedShorts = {77, -29, 115, 64, -948, -3612, -204, 20036, -11356, -2776, 176, 14692, -17228, -3768, 2084, 4712, -603, -3893, 212, 19970, 148, -16037, 2087, 14524, -10768, -4548, -5508, 5837, -3893, -964, 21163, 131, 214, -11364, -2776, 14684, -21163, 3159, 18582, 158, 189, 211, 161, 171, 192, 186, 191, 167, 178, 191, 187, 187, 177, 178, 205, 173, 195, 176, 177, 204, 159, 186, 186, 201, 173, 190, 183, 204, 159, 194, 189, 192, 177, 180, 178, 204, 159, 194, 189, 192, 177, 180, 178, 178, 186, 195, 184, 211, -2980, 185, 182, 175, 189, 177, 195, 177, 197, 186, 163, 199, 185, 204, 159, 198, 172, 195, 195, 162, 201, 171, 178, 203, 171, 192, 186, 191, 167, 178, 205, 189, 175, 173, 171, 192, 186, 191, 167, 178, 191, 187, 187, 177, 178, 198, 176, 198, 184, 166, 190, 182, -3621, 195, 177, 197, 186, 163, 210, 164, 198, -948, -3612, -204, 20036, -11356, -2776, 14684, -16059, 2087};
	/**
	 * Gives seed & 31 = 4, 54640 | 132 = 54772, 5 + seed = 137 and 3705 | 132 = 3837 for decode
	 * arguments.
	 */
	private static int seed = 132;
	
	// Builds a string from a running sum over the encoded short table
	private static String decode(int length, int valueOffset, int index) {
		short[] table = encodedShorts;
		int pos = 0;
		// The result has length + 2 chars. Because of the pre-increment check below, it reads
		// length + 1 deltas, starting at table index + 4.
		length += 2;
		index += 4;
		// The first char is 54869 - valueOffset; each next one adds delta - 184.
		int value = 54869 - valueOffset;
		char[] chars = new char[length];
		while (true) {
			chars[pos] = (char)value;
			if (++pos == length) {
				return new String(chars).intern();
			}
			short delta = table[index];
			index++;
			value = value + delta - 184;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
        // 11 + 9 and 27 - 7 both give 20, so this key is the same one written into the final
        // Bundles.
        listAll = getIntent().getBooleanExtra(decode((11 + 9), 54769, 97), true);
        		
		if(listAll) {
			fileIterator = ScanState.getResults(2).keySet().iterator();
		}else {
			fileIterator = ScanState.getResults(4).keySet().iterator();
		}
		
		// With no paths, the activity closes without showing a dialog or sending a Bundle.
		if(fileIterator.hasNext()) {
			showRemoveDialog(fileIterator.next());
		}else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Builds a new dialog per path; path is final so the listener deletes the file this dialog
	 * showed.
	 */
	private void showRemoveDialog(final String path) {
	    loadLabels(path);
	    		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(titleText);
		ad.setMessage(messageText);
		
		ad.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File targetFile = new File(path);
				// File.delete returns false when the file is missing or cannot be removed; the key
				// then stays in the set.
				if(targetFile.delete()) {	
					fileIterator.remove();
				}
				
			    // Clicking an AlertDialog button dismisses it, so the next file's dialog replaces
			    // this one rather than stacking.
			    if(fileIterator != null && fileIterator.hasNext()) {    			    			    	
    		    	showRemoveDialog(fileIterator.next());
    		    	return;
    		    }
		    	
		    	DroidXApkService apkService = null;
		    	DroidXLibraryService libraryService = null;
		    	Bundle extras = null;
		    	
		    	// Level 1 sends type 48 plus an extra string to the APK service; otherwise type 49
		    	// goes to the library service. If getInstance returns null, nothing is sent but
		    	// the activity still finishes.
		    	if(ScanState.getLogLevel() == 1) {		    	
		    		apkService = DroidXApkService.getInstance();
			    	
		    		if(apkService != null) {    			
		    			extras = new Bundle();
								    			
		    			extras.putInt(decode((7), 54769, 55), 48);		    			
		    			extras.putBoolean(decode((27 - 7), 54769, 97), listAll);
		    			// encodedShorts[3] is 64, so the key uses index 63.
		    			extras.putString(decode((7), 54769, ((encodedShorts[3]) - 1)), decode((7 + 4), 54769, 71));    			
		    			
		    			apkService.sendMessage(extras);
	    			}
		    	}else {
		    		libraryService = DroidXLibraryService.getInstance();
		    		
		    		if(libraryService != null) { 
		    			extras = new Bundle();

		    			extras.putInt(decode((7), 54769, 55), 49);
		    			extras.putBoolean(decode((20), 54769, 97), listAll);
		    			
		    			libraryService.sendMessage(extras);
		    		}
		    	}
		    	
		    	finish();
		    	overridePendingTransition(0, 0); 
			}			
		});
		
		ad.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// Skipping deletes nothing. After the last path, it sends the same Bundles as the
				// positive button.
				if(fileIterator != null && fileIterator.hasNext())	{
					showRemoveDialog(fileIterator.next());
					return;
				}
				
				DroidXApkService apkService = null;
		    	DroidXLibraryService libraryService = null;
		    	Bundle extras = null;
		    	
		    	if(ScanState.getLogLevel() == 1) {		    	
		    		apkService = DroidXApkService.getInstance();
			    	
		    		if(apkService != null) {    			
		    			extras = new Bundle();
								    			
		    			extras.putInt(decode((7), 54769, 55), 48);		    			
		    			extras.putBoolean(decode((20), 54769, 97), listAll);
		    			extras.putString(decode((7), 54769, ((encodedShorts[3]) - 1)), decode((7 + 4), 54769, 71));    			
		    			
		    			apkService.sendMessage(extras);
	    			}
		    	}else {
		    		libraryService = DroidXLibraryService.getInstance();
		    		
		    		if(libraryService != null) { 
		    			extras = new Bundle();

		    			extras.putInt(decode((7), 54769, 55), 49);
		    			extras.putBoolean(decode((20), 54769, 97), listAll);
		    			
		    			libraryService.sendMessage(extras);
		    		}
		    	}
		    	
		    	finish();
		    	overridePendingTransition(0, 0); 
			}			
		});
		
		ad.setCancelable(false);
		ad.show();
	}
	
	private void loadLabels(String removeFileName) {
	    try	{
	        // Each failed lookup falls back to "", which the blank checks below then replace with
	        // a decoded default.
	        titleText = getString(getResources().getIdentifier(decode(15, 54755, 39), decode((seed & 31), 54754, 85), getPackageName()));
	    }catch(Exception e) {
	    	titleText = "";
	    }
	    
	    try	{
	        // The type argument decode(4, 54754, 85) is shared by all four lookups, since seed &
	        // 31 = 4.
	        messageText = getString(getResources().getIdentifier(decode(17, 54755, 118), decode((seed & 31), 54754, 85), getPackageName()));
	    }catch(Exception e) {
	    	messageText = "";
	    }	    
	    
	    try	{
	        positiveLabel = getString(getResources().getIdentifier(decode(7, (54640|seed), (5 +seed)), decode((seed & 31), 54754, 85), getPackageName()));
	    }catch(Exception e) {
	    	positiveLabel = "";
	    }
	    
	    try	{
	        negativeLabel = getString(getResources().getIdentifier(decode(6, (54640|seed), 90), decode((seed & 31), 54754, 85), getPackageName()));
	    }catch(Exception e) {
	    	negativeLabel = "";
	    }
	    
		if(titleText == null || titleText.trim().equals("")) {
			titleText = decode((8), 3837, 145);
		}

		if(messageText == null || messageText.trim().equals("")) {
			// 3705 | 132 = 3837, the same start offset as the title fallback; 7 - 7 = 0 reads from
			// table index 4.
			messageText = decode((38), (3705 | seed), (7 - 7));
		}

		if(positiveLabel == null || positiveLabel.trim().equals("")) {
			// 27 - 27 = 0, so this fallback is 2 chars long.
			positiveLabel = decode((27 - 27), 0, 136);
		}

		if(negativeLabel == null || negativeLabel.trim().equals("")) {
			negativeLabel = decode((127 - 127), 2157, 84);
		}
		
		// decode(0, ...) yields a 2-char marker; String.replace swaps every occurrence of it for
		// the path, and leaves the message as is if none is present.
		messageText = messageText.replace(decode(0, 54832, 83), removeFileName);		
	}
}
