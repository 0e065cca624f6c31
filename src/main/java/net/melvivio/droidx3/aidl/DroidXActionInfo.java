/*
 * Holds four flags and two integers and carries them between processes as an Android Parcelable.
 * writeToParcel packs the flags into one boolean array, then writes the two ints. The private
 * Parcel constructor, reached through CREATOR, reads them back in exactly that order, so the two
 * methods must change together. A default-constructed instance has every flag false and both ints
 * zero.
 */
package net.melvivio.droidx3.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DroidXActionInfo implements Parcelable
{
	private boolean mNotification = false;
	private boolean mPUASearch = false;
	private boolean mLogView = false;
	private boolean mIntroView = false;
	private int iUpdateMaxTime = 0;
	private int iDetailScanType = 0;

	/**
	 * CREATOR is the static field the Parcelable contract requires; IDroidX3Remote.Stub calls
	 * createFromParcel on it to rebuild an instance from an incoming request.
	 */
	public static final Parcelable.Creator<DroidXActionInfo> CREATOR = new Creator<DroidXActionInfo>() {
		public DroidXActionInfo createFromParcel(Parcel readParcel)
		{
			return new DroidXActionInfo(readParcel);
		}

		public DroidXActionInfo[] newArray(int size)
		{
			return new DroidXActionInfo[size];
		}
	};

	public DroidXActionInfo()
	{

	}

	private DroidXActionInfo(Parcel in)
	{
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in)
	{
		// The length must equal the four entries writeToParcel writes, because
		// Parcel.readBooleanArray rejects an array whose length differs from the stored one;
		// adding a flag means growing both arrays.
		boolean[] booleans = new boolean[4];
		in.readBooleanArray(booleans);
		mNotification = booleans[0];
		mPUASearch    = booleans[1];
		mLogView      = booleans[2];
		mIntroView	  = booleans[3];

		// The two ints follow the boolean array, in the same order writeToParcel writes them.
		iUpdateMaxTime  = in.readInt();
		iDetailScanType = in.readInt();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		boolean[] booleans = new boolean[4];
		booleans[0] = mNotification;
		booleans[1] = mPUASearch;
		booleans[2] = mLogView;
		booleans[3] = mIntroView;
		out.writeBooleanArray(booleans);
		
		out.writeInt(iUpdateMaxTime);
		out.writeInt(iDetailScanType);
	}
	
	public void setDetailScanType(int iType)
	{
		iDetailScanType = iType;
	}
	
	public int getDetailScanType()
	{
		return iDetailScanType;
	}
	
	public void setUpdateMaxTime(int iTime)
	{
		iUpdateMaxTime = iTime;
	}
	public int getUpdateMaxTime()
	{
		return iUpdateMaxTime;
	}

	public void setNotification(boolean bNotification)
	{
		mNotification = bNotification;
	}

	public boolean isNotification()
	{
		return mNotification;
	}

	public void setPUASearch(boolean bPUASearch)
	{
		mPUASearch = bPUASearch;
	}

	public boolean isPUASearch()
	{
		return mPUASearch;
	}

	public void setLogView(boolean bLogView)
	{
		mLogView = bLogView;
	}

	public boolean isLogView()
	{
		return mLogView;
	}
	
	public void setIntroView(boolean bIntroView)
	{
		mIntroView = bIntroView;
	}
	
	public boolean isIntroView()
	{
		return mIntroView;
	}
}
