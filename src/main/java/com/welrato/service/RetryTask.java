/*
 * Timer task that, when its time comes, starts one fresh connection attempt through
 * ConnectionManager.connect().
 */
package com.welrato.service;

import com.welrato.connection.ConnectionManager;

import java.util.TimerTask;

final class RetryTask
  extends TimerTask
{
  final VelleRiaCoreService service;

  RetryTask(VelleRiaCoreService service)
  {
    this.service = service;
  }
  
  @Override
  public final void run()
  {
    ConnectionManager.connect();
  }
}
