package com.welrato.service;

import com.welrato.connection.ConnectionManager;
import com.welrato.data.UserData;
import com.welrato.tools.CustomLog;

import java.util.TimerTask;

final class ReconnectTask
  extends TimerTask
{
  final VelleRiaCoreService service;

  ReconnectTask(VelleRiaCoreService service)
  {
    this.service = service;
  }
  
  @Override
  public final void run()
  {
    // The state is checked again when the timer fires, because the network or connection may have
    // changed during the 3 s delay.
    if ((this.service.mNetworkInfo != null) && (this.service.mNetworkInfo.isAvailable()) && (!ConnectionManager.isReady()) )
    {
    //如果有网，且连接不正常，发起重连
      CustomLog.d("tcp 开始重连");
      // The timer is cancelled and cleared on both paths, under the service lock, so the next
      // network event can schedule a new reconnect.
      this.service.cancelReconnectTimer();
      ConnectionManager.reconnectAfterDelay();
      return;
    }
    this.service.cancelReconnectTimer();
    //否则不重连，只记录当前状态
    CustomLog.d("重连定时器 错误 isConnected:" + ConnectionManager.isReady() + "loginFlag:" + UserData.loginFlag);
  }
}
