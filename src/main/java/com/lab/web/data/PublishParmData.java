/*
 * Parameters for confirming a topic publication, carried between components as a Parcelable. Two
 * ints surround three strings, and CREATOR must read them in the exact write order.
 */
package com.lab.web.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *	确认发布话题参数对象
 *
 */
public class PublishParmData implements Parcelable
{
	//回答ID
	public int answerid;
	//话题ID
	public String topicId;
	//回答内容
	public String content;
	//圈子ID
	public String roundtableId;
	//话题关联类型
	public int relationtype;

	@Override
	public int describeContents() {
			return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(answerid);
		dest.writeString(topicId);
		dest.writeString(content);
		dest.writeString(roundtableId);
		dest.writeInt(relationtype);		
	}
	
	public static final Parcelable.Creator<PublishParmData> CREATOR = new Parcelable.Creator<PublishParmData>() {

		@Override
		public PublishParmData createFromParcel(Parcel source)
		{
			PublishParmData parmData=new PublishParmData();
			// An unset answerid comes back as 0, the int default, since an int cannot be null.
			parmData.answerid=source.readInt();
			parmData.topicId=source.readString();
			parmData.content=source.readString();
			parmData.roundtableId=source.readString();
			parmData.relationtype=source.readInt();
			return parmData;
		}

		@Override
		public PublishParmData[] newArray(int size) {
			return new PublishParmData[size];
		}
	};

}
