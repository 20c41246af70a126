package com.lab.web.data;

/**
 * 群信息查询结果中的一项（IGroupInfoCallBack）
 */
public class GroupBean {
}
