/*
 * User profile passed between components as a Parcelable, with eleven string fields written and
 * read in declaration order. setRemarkName keeps RemarkName from being null where NickName is set
 * by falling back to it.
 */
package com.lab.web.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoData implements Parcelable
{
	//用户在数据表中的ID
	public String UserId;
	//用户客服ID
	public String ClientUserId;
	//用户昵称
	public String NickName;
	//自定义昵称
	public String RemarkName;
	//电话
	public String Phone;
	//头像地址
	public String Photo;
	//用户签名
	public String Signature;
	//用户摘要信息
	public String Summary;
	//用户性别
	public String Sex;
	//用户生日
	public String Birthday;
	//电子邮件
	public String Email;

	/**
	 *	设置备注昵称，为空时使用用户昵称
	 */
	public void setRemarkName(String remarkName)
	{
		RemarkName=remarkName;
		// Only null triggers the fallback; an empty string is kept. Example: with NickName "abc",
		// setRemarkName(null) stores "abc"; if NickName is also null, RemarkName stays null.
		if(RemarkName==null)
		{
			RemarkName=this.NickName;
		}
	}

	@Override
	public int describeContents() {
			return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(UserId);
		dest.writeString(ClientUserId);
		dest.writeString(NickName);
		dest.writeString(RemarkName);
		dest.writeString(Phone);
		dest.writeString(Photo);
		dest.writeString(Signature);
		dest.writeString(Summary);
		dest.writeString(Sex);
		dest.writeString(Birthday);
		dest.writeString(Email);
	}
	
	public static final Parcelable.Creator<UserInfoData> CREATOR = new Parcelable.Creator<UserInfoData>() {

		@Override
		public UserInfoData createFromParcel(Parcel source)
		{
			UserInfoData userInfo=new UserInfoData();
			userInfo.UserId=source.readString();
			userInfo.ClientUserId=source.readString();
			userInfo.NickName=source.readString();
			// RemarkName is restored as written and the NickName fallback is not run again, so a
			// null written out stays null.
			userInfo.RemarkName=source.readString();
			userInfo.Phone=source.readString();
			userInfo.Photo=source.readString();
			userInfo.Signature=source.readString();
			userInfo.Summary=source.readString();
			userInfo.Sex=source.readString();
			userInfo.Birthday=source.readString();
			userInfo.Email=source.readString();
			return userInfo;
		}

		@Override
		public UserInfoData[] newArray(int size) {
			return new UserInfoData[size];
		}
	};

}
