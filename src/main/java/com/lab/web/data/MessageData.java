package com.lab.web.data;

/**
 *	消息对象
 *
 */
public class MessageData
{
	//时间
	public String NowDay;
	//消息数量
	public int MsgCount;
	//最新消息
	public String LastMessage;

}
