/*
 * Passes a list of posted entries and an HttpURLConnection to the tracker's handleBatch, calling
 * runEnsureHandler on the tracker first.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask
  extends Counter
{
  final HttpURLConnection httpURLConnection;
  final List postedEntries;
  final EventTracker tracker;
  
  PostEntriesTask(EventTracker paramEventTracker, List paramList, HttpURLConnection paramHttpURLConnection)
  {
    tracker = paramEventTracker;
    postedEntries = paramList;
    httpURLConnection = paramHttpURLConnection;
  }
  
  @Override
  public void run()
  {
    EventTracker.runEnsureHandler(tracker);
    tracker.handleBatch(postedEntries, httpURLConnection);
  }
}
