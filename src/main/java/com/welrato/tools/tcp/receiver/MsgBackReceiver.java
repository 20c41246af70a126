/*
 * Handles the reconnect alarm by closing the socket and clearing connection state before resetting
 * and reconnecting, in that order.
 */
package com.welrato.tools.tcp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrato.connection.ConnectionManager;
import com.welrato.tools.CustomLog;

public class MsgBackReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			CustomLog.v("心跳重连...");
			ConnectionManager.closeSocketConnection();
			ConnectionManager.clearConnectionState();
			
			//开启重连
			ConnectionManager.resetConnection();
			ConnectionManager.connect();
		}
}
