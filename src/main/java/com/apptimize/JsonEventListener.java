/*
 * Callback for JSON events as they are queued, sent or fail, plus flush, config, state,
 * error-detail, clear and sync notifications.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonEventListener {
  void onEventSent(JSONObject event);

  void onEventFailed(JSONObject event);

  void onEventQueued(JSONObject event);

  void onFlush();

  void onConfigUpdated(JSONObject event);

  void onStateChanged(JSONObject event);

  void onErrorDetail(JSONObject event);

  void onClear();

  void sync();
}
