/*
 * Sets up a title-less screen whose layout, views and images are all found at runtime through
 * getIdentifier, with each resource name and type built by decode. onCreate stores the activity in
 * a static field, adds a fresh BEngine to engineList, caches the image and version views, then
 * picks an image by ScanState's web mode. In web mode it also shows a stop button that stops the
 * library service and ends the process. The version label joins text chosen by log level with the
 * pattern version, both produced by getVersionInfo.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.melvivio.droidx3.common.ScanState;
import net.melvivio.droidx3.engine.EngineControl;
import net.melvivio.droidx3.engine.ScanEngine;
import net.melvivio.droidx3.engine.bengine.BEngine;
import net.melvivio.droidx3.manager.library.DroidXLibraryManager;

/**
 * Screen that shows whether web mode is on and the app version. The EngineControl
 * callbacks are all empty here, and getVersion returns the package name.
 */
public class ActivityNotificationServiceInfo extends Activity implements EngineControl {
	/**
	 * Start null on every new instance, so the lookups in onCreate always run once per activity
	 * object.
	 */
	private ImageView imageView = null;
	private TextView versionText = null;		
	
	/**
	 * Set in onCreate before the stop listener exists; the listener calls the manager,
	 * moveTaskToBack, finish through it.
	 */
	private static ActivityNotificationServiceInfo instance = null;
	/**
	 * Each onCreate appends one new BEngine here.
	 */
	private ArrayList<ScanEngine> engineList = new ArrayList<ScanEngine>();
	private BEngine engine;
	
	private Button stopButton = null;
		
	private static final byte[] encodedBytes = {63, -38, -17, -94, 7, -18, 10, 19, 2, -1, 0, 25, -20, 20, 6, 10, -6, -5, 15, 10, -3, 14, 0, 9, -1, -3, 15, 10, 11, 3, 2, -11, 18, 8, -3, 13, -13, 2, 2, 18, 8, -3, 13, 19, -12, 27, -17, 6, 15, -2, 23, -1, -10, 15, 10, 11, 3, 2, -11, 23, 9, -7, 16, -16, 10, 19, 2, -1, 0, 25, -64, 49, 25, -9, 18, 9, -8, -1, 7, 51, 2, -1, 0, -50, 48, -51, 59, 20, 18, 6, -5, 11, 4, -47, -21, 13, 31, 56, -7, 8, -3, -37, -21, 5, 64, 46, -2, 7, 10, -4, -64, 59, 20, 18, 6, -5, 11, 4, -47, -21, 6, 18, 11, 4, -11, 25, -64, 49, 18, 8, -3, 13, 24, 0, 7, 3, 16, -20, 7, 22, -6, 18, -8, 16, 10, -21, 20, 6, 10, -6, 2, 8, -1, 3, 24, -6, 11, 4, -10, 15, 10, -3, 14, -6, 29, -5, 11, 4, 25, 10, 3, -18};
	/**
	 * Mixed with constants to form decode arguments, e.g. 19 | 68 = 87, 19 | 76 = 95 and 19 | 72 =
	 * 91.
	 */
	private static int seed = 19;

	// Builds a string from a running sum over the encoded byte table
	private static String decode(int value, int lengthOffset, int index) { 
		int pos = 0;
		index += 4;
		value += 10;
		// Output length is 30 - lengthOffset: an offset of 20 gives 10 bytes, 30 gives an empty
		// array whose first write throws, and more than 30 throws NegativeArraySizeException.
		int last = 30 - lengthOffset;
		byte[] table = encodedBytes;
		byte[] out = new byte[last];
		// last now indexes the final byte, so the loop writes last + 1 bytes and reads last table
		// entries starting at index + 4.
		last--;
		while (true) {
			out[pos] = (byte)value;
			if (pos == last) {
				// The hibyte constructor with 0 turns each byte into a char from 0 to 255; intern
				// returns the shared pooled copy.
				return new String(out, 0).intern();
			}
			pos++;
			// The running sum may leave byte range; the cast above keeps only its low 8 bits.
			value = value + table[index] - 5;
			index++;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getIdentifier returns 0 when no resource matches that name and type, and setContentView
		// then throws Resources.NotFoundException.
		setContentView(getResources().getIdentifier(decode((seed | 68), (encodedBytes[92]), ((encodedBytes[92]) | 130)), decode(98, (encodedBytes[132]), ((encodedBytes[132]) | 135)), getPackageName()));
		
		instance = this;

		engine = new BEngine();
		engineList.add(engine);
		
		ScanState.isMockMode();
		
		if(imageView == null) {
			// The type argument is decode(95, 28, ...): seed | 76 = 95 and 95 & 60 = 28. The same
			// call also supplies the type at 77 and 84.
			imageView = (ImageView)findViewById(getResources().getIdentifier(decode((seed | 76), (encodedBytes[62]), (seed)), decode((seed | 76), (((seed | 76))&(60)), (encodedBytes[32])), getPackageName()));
		}
		
		if(versionText == null) {
			versionText = (TextView)findViewById(getResources().getIdentifier(decode(106, (encodedBytes[28]), (encodedBytes[10])), decode((seed | 76), (((seed | 76))&(60)), (encodedBytes[32])), getPackageName()));
		}
		
		// The stop button is only made visible and wired in web mode.
		if(ScanState.isWebMode()) {
			// Both branches resolve the image with the same type name, decode(90,
			// encodedBytes[139], 39).
			imageView.setImageResource(getResources().getIdentifier(decode(109, (encodedBytes[139]), (encodedBytes[96] + 1)), decode(90, (encodedBytes[139]), (39)), getPackageName()));			
			
			stopButton = (Button)findViewById(getResources().getIdentifier(decode(88, (encodedBytes[10]), (encodedBytes[105])), decode((seed | 76), (((seed | 76))&(60)), (encodedBytes[32])), getPackageName()));
			stopButton.setVisibility(View.VISIBLE);
			stopButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					// The service is stopped first; killProcess then ends the whole process, which
					// finish alone would not.
					DroidXLibraryManager.getInstance(instance).stopService();
					instance.moveTaskToBack(true);
					instance.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}else {
			imageView.setImageResource(getResources().getIdentifier(decode((seed | 68), (-encodedBytes[2]), (116)), decode(90, (encodedBytes[139]), (39)), getPackageName()));			
		}		
		//version info to string
		versionText.setText(getVersionInfo());
	}
	
	/**
	 * Log level 1 shows the real versionName and versionCode. Any other level uses fixed text,
	 * trimmed. If the package lookup fails, version stays empty and only the pattern version suffix is
	 * added.
	 */
	private String getVersionInfo() {
		String version = "";
		// Read once before the branch and appended at the end on both paths.
		String patternVersion = ScanState.getPatternVersion();		
		if(ScanState.getLogLevel() == 1) {
			PackageInfo packageInfo;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// The prefix, separator and suffix are the same three decode calls used in the
				// log-level branch below, so both branches give text of the same shape.
				version = decode((encodedBytes[86] - 1), (encodedBytes[35]), (75)) + packageInfo.versionName + decode((encodedBytes[139]), (-encodedBytes[94]), ((seed | 72))) + packageInfo.versionCode + decode((encodedBytes[96]), (encodedBytes[164]), (encodedBytes[105]));
			} catch (PackageManager.NameNotFoundException e) {
			}
		}else {
				version = decode((encodedBytes[86] - 1), (encodedBytes[35]), (75)) + decode((encodedBytes[139]), (encodedBytes[50]), (128)).trim() + decode((encodedBytes[139]), (-encodedBytes[94]), ((seed | 72))) + decode((encodedBytes[139]), (encodedBytes[11]), (164)).trim() + decode((encodedBytes[96]), (encodedBytes[164]), (encodedBytes[105]));
		}
		
		// If getPatternVersion returns null, Java string concatenation appends the text "null".
		version += decode((encodedBytes[10]), (-encodedBytes[44]), (99)) + patternVersion;
		
		return version;
	}

	/**
	 * Declared final, so no subclass can give these EngineControl callbacks a body.
	 */
	@Override
	public final void notifyProgress(int current, int total, String fileName) {
	}

	@Override
	public final void addResults(ArrayList results) {
	}
	
	@Override
	public final void onUpdateFinished(int status) {
	}
	
	@Override
	public final void onRootingChecked(ArrayList traces) {
	}

	@Override
	public final String getVersion() {		
		return getApplicationInfo().packageName;
	}

	@Override
	public final void measureUpdateEngine(int elapsedTime, int status) {		
	}
}
