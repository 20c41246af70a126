package com.lab.web.data;

/**
 *	手机好友的通讯录对象
 *
 */
public class PhoneBookData 
{
	//名称
	public String name;
	//电话
	public String phone;
	//头像
	public String photo;
	//拼音形式
	public String pinyin;
	//首字母
	public String firstLetter;
}
