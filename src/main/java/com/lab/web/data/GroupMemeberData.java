/*
 * Group member record passed between components as a Parcelable. writeToParcel and
 * createFromParcel handle seven fields in the same order, with the two booleans stored as bytes.
 */
package com.lab.web.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群成员
 *
 */
public class GroupMemeberData implements Parcelable {
	//成员用户Id
	public String MemberUserId;
	//成员用户昵称
	public String MemberUserName;
	//成员用户头像
	public String MemberUsePhoto;
	//是否为群主
	public boolean IsMaster;
	//签名
	public String Signature;
	//是否已关注
	public boolean IsAttentioned;
	//客服用户ID
	public String ClientUserId;
	//是否选中
	public boolean isChoose=false;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * isChoose is not written, so a member rebuilt from a parcel always starts unselected.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(MemberUserId);
		dest.writeString(MemberUserName);
		dest.writeString(MemberUsePhoto);
		dest.writeByte((byte) (IsMaster ? 1 : 0));
		dest.writeString(Signature);
		dest.writeByte((byte) (IsAttentioned ? 1 : 0));
		dest.writeString(ClientUserId);
	}
	
	public static final Parcelable.Creator<GroupMemeberData> CREATOR = new Parcelable.Creator<GroupMemeberData>()
	{
		@Override
		public GroupMemeberData createFromParcel(Parcel source) {
			GroupMemeberData groupMemeberData = new GroupMemeberData();
			groupMemeberData.MemberUserId = source.readString();
			groupMemeberData.MemberUserName = source.readString();
			groupMemeberData.MemberUsePhoto = source.readString();
			groupMemeberData.IsMaster = source.readByte() == 0 ? false : true;
			groupMemeberData.Signature = source.readString();
			// Read after Signature and before ClientUserId to match the write order; a read out of
			// place shifts every later field.
			groupMemeberData.IsAttentioned = source.readByte() == 0 ? false : true;
			groupMemeberData.ClientUserId = source.readString();
			return groupMemeberData;
		}

		@Override
		public GroupMemeberData[] newArray(int size) {
			return new GroupMemeberData[size];
		}

	};
}
