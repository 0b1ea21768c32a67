/*
 * Refreshes the sync manager's reporter only when the context's config is ready and a reporter
 * exists; otherwise the run does nothing.
 */
package com.apptimize;

class ReportSendTask
  extends Counter
{
  final SdkContext env;
  final EventQueue syncManager;
  
  ReportSendTask(EventQueue paramSyncManager, SdkContext paramSdkContext)
  {
    syncManager = paramSyncManager;
    env = paramSdkContext;
  }
  
  @Override
  public void run()
  {
    if (!env.getConfig().isReady()) {
      return;
    }
    if (syncManager.reporter != null) {
      syncManager.reporter.refresh();
    }
  }
}
