package com.lab.web.data;

/**
 *	即时消息对象
 *
 */
public class InstantMessageData
{
	//通知信息
	public NoticeInfoData Notices;
	//感谢信息
	public NoticeInfoData Thanks;

}
