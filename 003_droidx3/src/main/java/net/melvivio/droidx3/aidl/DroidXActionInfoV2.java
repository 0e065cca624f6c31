package net.melvivio.droidx3.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DroidXActionInfoV2 implements Parcelable
{
	private boolean enabled;
	private boolean visible;
	private boolean muted;
	private boolean pinned;
	private int priority;
	private int count;

	private boolean expanded;
	private boolean hidden;

	public DroidXActionInfoV2 ()
	{
		enabled = false;
		visible = false;
		muted = false;
		pinned = false;
		priority = 0;
		count = 0;
		// Unlike every other flag, expanded starts as true.
		expanded = true;
		hidden = false;
	}
	
	/**
	 * The boolean array holds six flags: the four shared with DroidXActionInfo, then expanded and
	 * hidden. The order must match writeToParcel. Because the lengths differ, neither class can
	 * read the other's parcel.
	 */
	private DroidXActionInfoV2 (Parcel in)
	{
		boolean[] boolarray = new boolean[6];

		in.readBooleanArray(boolarray);

		enabled = boolarray[0];
		visible = boolarray[1];
		muted = boolarray[2];
		pinned = boolarray[3];

		expanded = boolarray[4];
		hidden = boolarray[5];

		priority = in.readInt();
		count = in.readInt();
	}
	
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		boolean[] boolarray = new boolean[] { enabled, visible, muted, pinned, expanded, hidden };
		dest.writeBooleanArray(boolarray);
		dest.writeInt(priority);		
		dest.writeInt(count);
	}
	
	public static final Parcelable.Creator<DroidXActionInfoV2> CREATOR = new Creator<DroidXActionInfoV2>()
	{
        public DroidXActionInfoV2 createFromParcel(Parcel source)
        {
            return new DroidXActionInfoV2(source);
        }

        public DroidXActionInfoV2[] newArray(int size)
        {
            return new DroidXActionInfoV2[size];
        }
    };
}
