/*
 * Holds a group's id and name, set together through the constructor.
 */
package com.lab.web.data;

/**
 *	群简单信息对象
 *
 */
public class GroupSimpleData
{
	//群id
	public String GroupId;
	//群名称
	public String GroupName;
	
	public GroupSimpleData(String groupId,String groupName)
	{
		GroupId=groupId;
		GroupName=groupName;
	}
}
