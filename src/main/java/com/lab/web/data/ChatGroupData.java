package com.lab.web.data;

/**
 *	群组对象
 *
 */
public class ChatGroupData
{
	//群组id
	public String ChatGroupId;
	//群名称
	public String GroupName;
	//群成员数量
	public String GroupCount;
	//头像
	public String Photo;
	//群头像
	public String GroupPhoto;
}
