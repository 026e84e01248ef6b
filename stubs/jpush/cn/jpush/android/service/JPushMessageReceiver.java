package cn.jpush.android.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

/**
 * Stand-in for the JPush SDK's message receiver (the SDK is not served in a version this code
 * compiles against). The SDK calls these callbacks from its own service; here the tests call them
 * the same way. Only the members that PushReceiver overrides are present.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {}

  public void onRegister(Context context, String registrationId) {}

  public void onConnected(Context context, boolean connected) {}

  public void onNotifyMessageOpened(Context context, NotificationMessage message) {}

  /** null lets the SDK build its default notification. */
  public Notification getNotification(Context context, NotificationMessage message) {
    return null;
  }
}
