/*
 * Carries one contact entry of a backup file across Binder: its type, record id, position in the
 * file, name, number and icon bytes. writeToParcel and CREATOR must keep the same field order
 * (int, long, long, string, string, byte array), otherwise reads shift onto the wrong fields.
 */
package com.mellenia.backup.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
* Binder通信用通用内部实体类, 联系人文件结构
*/ 
public class ContactFileStructParcel implements Parcelable
{
	/**
	 * Values for mType; an object built with the no-arg constructor starts at 0, which equals
	 * CONTACT_PHONE.
	 */
	public static final int CONTACT_UNKOWN = -1;
	public static final int CONTACT_PHONE = 0;
	public static final int CONTACT_EMAIL = 1;

	private int mType;
	private long mId;
	private long mPosition;
	private String mName;
	private String mNumber;
	/**
	 * Held by reference: setIcon and getIcon share the caller's array.
	 */
	private byte[] mIcon;
	
	public ContactFileStructParcel(){}
	
	/** 构造函数 */
	public ContactFileStructParcel(int type, long recordid, long filepos, String name, String number, byte[] icon)
	{
		setType(type);
		setId(recordid);
		setPosition(filepos);
		setName(name);
		setNumber(number);
		setIcon(icon);
	}
	
	public int getType(){return mType;}
	public long getId(){return mId;}
	public long getPosition(){return mPosition;}
	public String getName(){return mName;}
	public String getNumber(){return mNumber;}
	public byte[] getIcon(){return mIcon;}
	
	public void setType(int type){mType = type;}
	public void setId(long recordid){mId = recordid;}
	public void setPosition(long filepos){mPosition = filepos;}
	public void setName(String name){mName = name;}
	public void setNumber(String number){mNumber = number;}
	public void setIcon(byte[] icon){mIcon = icon;}
	
	public int describeContents() {return 0;}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mType);
		dest.writeLong(mId);
		dest.writeLong(mPosition);
		dest.writeString(mName);
		dest.writeString(mNumber);
		// Parcel writes a null array as a length marker, so a null icon round-trips as null.
		dest.writeByteArray(mIcon);
	}
	
	public static final Parcelable.Creator<ContactFileStructParcel> CREATOR = new Parcelable.Creator<ContactFileStructParcel>()
	{
		public ContactFileStructParcel createFromParcel(Parcel source)
		{
			ContactFileStructParcel data2 = new ContactFileStructParcel();
			data2.setType(source.readInt());
			data2.setId(source.readLong());
			data2.setPosition(source.readLong());
			data2.setName(source.readString());
			data2.setNumber(source.readString());
			// If reading the icon throws NullPointerException, the entry is still returned, with a
			// null icon.
			try
			{
				byte[] buffer = source.createByteArray();
				data2.setIcon(buffer);
			}
			catch(NullPointerException e){data2.setIcon(null);}
			return data2;
		}
		
		public ContactFileStructParcel[] newArray(int size)
		{
			return new ContactFileStructParcel[size];
		}
	};
}
