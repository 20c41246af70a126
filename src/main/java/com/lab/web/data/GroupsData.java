package com.lab.web.data;

import java.util.ArrayList;

/**
 *	群组集合对象
 *
 */
public class GroupsData 
{
	//群组Id
	public String GroupId;
	//群组名称
	public String GroupName;
	//联系人数量
	public int ContactCount;
	//所有成员是否在群中
	public boolean isAllInGroup=false;
	//是否选中
	public boolean isChoose=false;
	//联系人信息
	public ArrayList<PersonalData> Contacts;
	
}
