package net.melvivio.droidx3.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DroidXActionInfo implements Parcelable {
	private boolean enabled;
	private boolean visible;
	private boolean muted;
	private boolean pinned;
	private int priority;
	private int count;
	
	public DroidXActionInfo () {
		enabled = false;
		visible = false;
		muted = false;
		pinned = false;		
		priority = 0;
		count = 0;
	}
	
	/**
	 * Must read in the exact order writeToParcel writes: four flags as one boolean array, then
	 * priority, then count. readBooleanArray rejects a parcel whose array length is not 4.
	 */
	private DroidXActionInfo (Parcel in) {
		boolean[] boolarray = new boolean[4];
		in.readBooleanArray(boolarray);
		enabled = boolarray[0];
		visible = boolarray[1];
		muted = boolarray[2];
		pinned = boolarray[3];
		priority = in.readInt();
		count = in.readInt();
	}
	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		boolean[] boolarray = new boolean[] { enabled, visible, muted, pinned };
		dest.writeBooleanArray(boolarray);
		dest.writeInt(priority);		
		dest.writeInt(count);
	}
	
	public static final Parcelable.Creator<DroidXActionInfo> CREATOR = new Creator<DroidXActionInfo>() {
        public DroidXActionInfo createFromParcel(Parcel source) {
            return new DroidXActionInfo(source);
        }

        public DroidXActionInfo[] newArray(int size) {
            return new DroidXActionInfo[size];
        }
    };
}
