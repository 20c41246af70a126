/*
 * A heartbeat packet with no payload of its own, sent under command code 600100.
 */
package com.welrato.tools.tcp.receiver;

import com.welrato.connection.ConnectionManager;
import com.welrato.tools.tcp.packet.IGGBaseRequest;

final class PingRequest extends IGGBaseRequest{

	@Override
	public final void onSendMessage()
	{
		//发送心跳
		ConnectionManager.sendPacket(600100, this);
	}
	
}
