/*
 * Wraps a Toast around a view that the constructor inflates once from a layout resource, looked up
 * by name in the app's own package. Each call to show centers the toast, sets its duration and
 * attaches that same view before displaying it. The service name and the resource name and type
 * all come from decodeString.
 */
package net.melvivio.droidx3.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * 
 * Toast showing a view inflated from a layout resource, positioned at the center of the screen.
 *
 */
public final class  CustomToast extends Toast {
	private View view;
	private Context context;
	private LayoutInflater layoutInflater;

	public CustomToast(Context context) {
		super(context);
		this.context = context;
		// Resolves the system service whose name decodeString builds and casts it to
		// LayoutInflater; the next line uses it once to inflate without a parent.
		this.layoutInflater = (LayoutInflater) this.context.getSystemService(decodeString(-encodedBytes[18], -encodedBytes[18] - 2, -encodedBytes[18] - 2 - 1).intern());
		this.view = this.layoutInflater.inflate(this.context.getResources().getIdentifier(decodeString(encodedBytes[12], encodedBytes[12] - 2, -encodedBytes[6]).intern(), decodeString(0, 1, -encodedBytes[32]).intern(), this.context.getPackageName()), null);		
	}
	
	@Override
	public final void show() {
		this.setGravity(Gravity.CENTER, 0, 0);
		this.setDuration(500);
		this.setView(view);
		super.show();
	}
	
	private static final byte[] encodedBytes = {4, -108, 96, -107, -12, 23, -11, 5, -2, 4, -9, 10, 2, -9, -9, 9, 4, 5, -3, -4,
			-12, 23, -11, 5, -2, -22, 9, 4, -9, 5, -12, 18, -16, 12};
	/**
	 * Builds the string one byte per step: the length is 3 * lengthSeed + 6, the first byte is
	 * (valueSeed << 3) + 100, and each later byte adds the next table entry, starting at 20 -
	 * offsetSeed, plus one.
	 */
	private static String decodeString(int lengthSeed, int valueSeed, int offsetSeed) {
		int position = 20 - offsetSeed;
		int index = 0;
		int length = 3 * lengthSeed + 6;
		byte[] table = encodedBytes;
		int value = (valueSeed << 3) + 100;
		byte[] buf = new byte[length];
		int last = length - 1;

		while (true) {
			buf[index] = (byte) value;

			if (index == last) {
				return new String(buf, 0);
			}

			index++;
			value = value + table[position++] + 1;
		}
	}
}
