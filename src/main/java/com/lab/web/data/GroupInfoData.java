/*
 * Group details passed between Android components in a Parcel. writeToParcel and CREATOR handle
 * the same seven fields in the same order, so adding, removing or reordering a field must change
 * both together.
 */
package com.lab.web.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群信息对象
 *
 */
public class GroupInfoData implements Parcelable
{
	//群Id
	public String ChatGroupId;
	//群名称
	public String GroupName;
	//二维码
	public String QRCode;
	//群公告
	public String GroupNotice;
	//群主用户名称
	public String MemberUserName;
	//是否是群主
	public boolean IsMaster;
	//群头像
	public String GroupPhoto;
	
	/**
	 * 0 marks that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(ChatGroupId);
		dest.writeString(GroupName);
		dest.writeString(QRCode);
		dest.writeString(GroupNotice);
		dest.writeString(MemberUserName);
		// IsMaster travels as one byte, 1 or 0; createFromParcel turns any nonzero byte into true.
		dest.writeByte((byte) (IsMaster ? 1 : 0));
		dest.writeString(GroupPhoto);	
	}
	
	public static final Parcelable.Creator<GroupInfoData> CREATOR = new Parcelable.Creator<GroupInfoData>()
	{

		@Override
		public GroupInfoData createFromParcel(Parcel source) 
		{
			GroupInfoData data=new GroupInfoData();
			data.ChatGroupId=source.readString();
			data.GroupName=source.readString();
			data.QRCode=source.readString();
			data.GroupNotice=source.readString();
			data.MemberUserName=source.readString();
			data.IsMaster = source.readByte() == 0 ? false : true;
			data.GroupPhoto=source.readString();			
			return data;
		}

		@Override
		public GroupInfoData[] newArray(int size) {
			return new GroupInfoData[size];
		}
	};
}
