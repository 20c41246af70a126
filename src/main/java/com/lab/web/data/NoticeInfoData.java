package com.lab.web.data;

/**
 *	通知消息对象
 *
 */
public class NoticeInfoData
{
	//通知类型
	public String NoticeId;
	//相关标题	
	public String RelateTitle;
	//最新消息
	public String RelateContent;
	//创建时间
	public String CreateTime;
	//消息数
	public int Count;

}
