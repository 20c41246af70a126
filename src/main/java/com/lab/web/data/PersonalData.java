package com.lab.web.data;

/**
 *	用户联系人信息对象
 *
 */
public class PersonalData 
{
	//联系人ID
	public String ContactUserId;
	//用户ID
	public String ClientUserId;
	//联系人用户名
	public String ContactUserName;
	//联系人备注
	public String ContactRemarkName;
	//联系人电话
	public String Phone;
	//头像
	public String ContactUserPhoto;
	//签名
	public String Signature;
	//拼音形式
	public String pinyin;
	//首字母
	public String FirstLetter;
	//是否选中
	public boolean isChoose=false;
	//是否在群中
	public boolean isInGroup=false;

}
