/*
 * Callback interface that hands a list of group beans to its implementer.
 */
package com.lab.web.im.tools;

import com.lab.web.data.GroupBean;

import java.util.List;

public interface IGroupInfoCallBack {

    void onGroupInfo(List<GroupBean> listGroup);

}
