/*
 * Builds an authentication request from the stored user id and the current network type, then
 * hands itself to the connection manager for sending.
 */
package com.welrato.tools.tcp.packet;

import com.welrato.connection.ConnectionManager;
import com.welrato.data.UserData;
import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.NetWorkTools;

public class IGGAuthBySKRequest extends IGGBaseRequest{

	public IGGAuthBySKRequest()
	{
		super();
		this.iUin = UserData.getiUin();
		// The network type, not a version number, is what goes into iClientVersion.
		iClientVersion = NetWorkTools.getCurrentNetWorkType(VelleRiaCoreService.getInstance());
	}
	
	@Override
	public void onSendMessage() {
		ConnectionManager.sendPacket(2, this);
	}
	
}
