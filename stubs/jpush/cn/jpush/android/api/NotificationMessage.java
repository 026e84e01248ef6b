package cn.jpush.android.api;

/** Stand-in for the JPush SDK's notification message: the fields PushReceiver reads. */
public class NotificationMessage {
  public String notificationTitle;
  /** The message's custom extras as a JSON object string. */
  public String notificationExtras;
}
