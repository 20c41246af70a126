/*
 * On each ping broadcast, arms a wake-up alarm that fires MsgBackReceiver 20 seconds later and
 * then every 60 seconds, then sends a heartbeat packet.
 */
package com.welrato.tools.tcp.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrato.service.VelleRiaCoreService;
import com.welrato.tools.CustomLog;

public class AlarmReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			CustomLog.v("SEND PING");
			if (VelleRiaCoreService.getInstance() != null)
			{
				//设置闹钟,20秒后触发MsgBackReceiver重连,之后每60秒重复,为重连机制的一部分
				Context context = VelleRiaCoreService.getInstance().getApplicationContext();
				
				if (context != null)
				{
					Intent i = new Intent(context, MsgBackReceiver.class);
		   			// The same target and request code reuse one PendingIntent, so AlarmManager
		   			// replaces the earlier alarm and each ping pushes the reconnect back: a ping
		   			// at t arms t+20 s, t+80 s, t+140 s.
		   			PendingIntent sender = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		   			AlarmManager am =  (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		   					am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+20*1000, 60*1000, 
		   							sender);
				}
			}
			// The heartbeat goes out even when no service instance exists and no alarm was set.
			new PingRequest().onSendMessage();
		}
}
