package com.lab.web.data;

import com.velleRia.data.db.ConversationInfo;

/**
 *	消息会话对象
 *
 */
public class ChatMessageData extends ConversationInfo
{
	//用户id
	public String UserId;
	//头像
	public String Photo;
	//格式化后的时间
	public String FormatLastTime;
}
