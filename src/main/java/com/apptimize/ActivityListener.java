/*
 * Callback with one method that receives an Activity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
  void onActivity(Activity input);
}
