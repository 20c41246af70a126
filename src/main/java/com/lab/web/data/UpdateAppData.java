package com.lab.web.data;

import java.io.Serializable;

/**
 * 新版本信息（FVersionInfo/VersionGet 的 Data）
 */
public class UpdateAppData implements Serializable {
	//版本号
	public int VersionCode;
	//版本名称
	public String VersionName;
	//安装包下载地址
	public String DownloadUrl;

	/**
	 * VersionCode also names the downloaded apk file.
	 */
	public int getVersionCode() {
		return VersionCode;
	}
}
