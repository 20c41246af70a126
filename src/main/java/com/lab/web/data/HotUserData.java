/*
 * User summary with counts and follow state, passed between components as a Parcelable. Fields are
 * written in declaration order and read back by CREATOR in that same order: four strings, four
 * ints, a string, then IsAttention as a byte.
 */
package com.lab.web.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *	热点用户数据对象
 *
 */
public class HotUserData  implements Parcelable
{
	//用户id
	public String UserId;
	//昵称
	public String NickName;
	//头像
	public String Photo;
	//签名
	public String Signature;
	//回答数量
	public int AnswerCount;
	//赞数量
    public int AgreeCount;
    //感谢数量
    public int ThankfulCount;
    //关注数量
    public int UserAttentionCount;
    //最后修改时间
    public String LastChangeTime;
    //是否关注
    public boolean IsAttention;
    
	@Override
	public int describeContents() {
			return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(UserId);
		dest.writeString(NickName);
		dest.writeString(Photo);
		dest.writeString(Signature);
		// The four counts go out as ints, and a Parcel stores no type tags, so createFromParcel
		// must use readInt at these exact four positions or every later field misaligns.
		dest.writeInt(AnswerCount);
		dest.writeInt(AgreeCount);
		dest.writeInt(ThankfulCount);
		dest.writeInt(UserAttentionCount);
		dest.writeString(LastChangeTime);
		dest.writeByte((byte) (IsAttention ? 1 : 0));	
	}
	
	public static final Parcelable.Creator<HotUserData> CREATOR = new Parcelable.Creator<HotUserData>() {

		@Override
		public HotUserData createFromParcel(Parcel source)
		{
			HotUserData userData=new HotUserData();
			userData.UserId=source.readString();
			userData.NickName=source.readString();
			userData.Photo=source.readString();
			userData.Signature=source.readString();
			userData.AnswerCount=source.readInt();
			userData.AgreeCount=source.readInt();
			userData.ThankfulCount=source.readInt();
			userData.UserAttentionCount=source.readInt();
			userData.LastChangeTime=source.readString();
			// Any nonzero byte becomes true; writeToParcel writes only 1 or 0.
			userData.IsAttention = source.readByte() == 0 ? false : true;
			return userData;
		}

		@Override
		public HotUserData[] newArray(int size) {
			return new HotUserData[size];
		}
	};

}
