/*
 * Starting this activity leaves nothing on screen: onCreate calls finish right after the
 * platform's own setup.
 */
package net.melvivio.droidx3.standalone.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened at boot to bring the process up; it shows nothing and closes at once.
 */
public class ActivityDummy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
