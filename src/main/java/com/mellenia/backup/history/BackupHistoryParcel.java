package com.mellenia.backup.history;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One smart backup of the history index: its name, date and the position of its entry in the
 * .idx file.
 */
public class BackupHistoryParcel implements Parcelable {

	private int mType;
	private String mName;
	private long mDate;
	private long mPosition;

	public BackupHistoryParcel(int type, String name, long date, long position) {
		mType = type;
		mName = name;
		mDate = date;
		mPosition = position;
	}

	public String getName() {return mName;}
	public long getDate() {return mDate;}
	public long getPosition() {return mPosition;}

	public int describeContents() {return 0;}

	public void writeToParcel(Parcel dest, int flags) {
		// Same order as createFromParcel.
		dest.writeInt(mType);
		dest.writeString(mName);
		dest.writeLong(mDate);
		dest.writeLong(mPosition);
	}

	public static final Parcelable.Creator<BackupHistoryParcel> CREATOR = new Parcelable.Creator<BackupHistoryParcel>() {
		public BackupHistoryParcel createFromParcel(Parcel source) {
			return new BackupHistoryParcel(source.readInt(), source.readString(),
					source.readLong(), source.readLong());
		}

		public BackupHistoryParcel[] newArray(int size) {
			return new BackupHistoryParcel[size];
		}
	};
}
