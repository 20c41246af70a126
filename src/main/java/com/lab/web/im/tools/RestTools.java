/*
 * Answers group-info queries at once, on the calling thread, with an empty GroupBean list and no
 * network call; a null callback is ignored.
 */
package com.lab.web.im.tools;

import android.content.Context;

import com.lab.web.data.GroupBean;

import java.util.ArrayList;

/**
 * IM账号的群组信息. 群组数据由应用的HTTP接口提供, IM服务器不保存群组, 这里回调空列表
 */
public class RestTools {

    public static void queryGroupInfo(Context context, String account, IGroupInfoCallBack callBack) {
        if (callBack != null) {
            callBack.onGroupInfo(new ArrayList<GroupBean>());
        }
    }
}
