/*
 * Has the same shape as DroidXActionInfo with two more flags and a third integer, so the two
 * parcel layouts are not interchangeable. The layout is six booleans in one array, then the update
 * time, the scan type and the manager version ints. readFromParcel and writeToParcel must keep the
 * same index and field order. Unlike the other flags, the remove-dialog flag starts true, so a
 * freshly built object sends true for it unless it is set otherwise.
 */
package net.melvivio.droidx3.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DroidXActionInfoV2 implements Parcelable
{
	
	private boolean mNotification = false;
	private boolean mPUASearch = false;
	private boolean mLogView = false;
	private boolean mIntroView = false;
	/**
	 * Defaults to true, unlike the other flags in this class.
	 */
	private boolean bDefaultRemoveDialogMode = true;
	private int iUpdateMaxTime = 0;
	private int iDetailScanType = 0;
	private boolean bStandaloneMode = false;
	/**
	 * Written last in the parcel, after the two other ints.
	 */
	private int managerVersion = 0;
	
	
	public static final Parcelable.Creator<DroidXActionInfoV2> CREATOR = new Creator<DroidXActionInfoV2>() {
		public DroidXActionInfoV2[] newArray(int size)
		{
			return new DroidXActionInfoV2[size];
		}
		
		public DroidXActionInfoV2 createFromParcel(Parcel readParcel)
		{
			return new DroidXActionInfoV2(readParcel);
		}
	};
	
	public DroidXActionInfoV2()
	{
		
	}
	
	private DroidXActionInfoV2(Parcel in)
	{
		readFromParcel(in);
	}
	
	private void readFromParcel(Parcel in)
	{
		// Indices 0 to 3 keep the layout of DroidXActionInfo, 4 is the remove-dialog flag and 5
		// the standalone flag; an array size that differs from the writer's makes readBooleanArray
		// fail.
		boolean[] booleans = new boolean[6];
		in.readBooleanArray(booleans);
		mNotification = booleans[0];
		mPUASearch    = booleans[1];
		mLogView      = booleans[2];
		mIntroView	  = booleans[3];
		bDefaultRemoveDialogMode = booleans[4];
		bStandaloneMode = booleans[5];
		// Three ints follow the array. A parcel written by DroidXActionInfo carries a four-entry
		// array and only two ints, so it does not match this reader.
		iUpdateMaxTime  = in.readInt();
		iDetailScanType = in.readInt();
		managerVersion = in.readInt();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		// The field-to-index mapping here must mirror readFromParcel exactly.
		boolean[] booleans = new boolean[6];
		booleans[0] = mNotification;
		booleans[1] = mPUASearch;
		booleans[2] = mLogView;
		booleans[3] = mIntroView;
		booleans[4] = bDefaultRemoveDialogMode;
		booleans[5] = bStandaloneMode;
		out.writeBooleanArray(booleans);
		
		out.writeInt(iUpdateMaxTime);
		out.writeInt(iDetailScanType);
		out.writeInt(managerVersion);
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
	
	public void setbDefaultRemoveDialogMode(boolean bDefaultRemoveDialogMode)
	{
		this.bDefaultRemoveDialogMode = bDefaultRemoveDialogMode;
	}
	
	public boolean isbDefaultRemoveDialogMode()
	{
		return this.bDefaultRemoveDialogMode;
	}
	
	public void setStandaloneMode(boolean bIsStandalone)
	{
		this.bStandaloneMode = bIsStandalone;
	}
	
	public boolean isStandaloneMode()
	{
		return this.bStandaloneMode;
	}
	
	public void setManagerVersion(int version)
	{
		managerVersion = version;
	}
	
	public int getManagerVersion()
	{
		return managerVersion;
	}

}
