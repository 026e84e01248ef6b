package cn.jpush.android.service;

import android.app.Activity;

/**
 * Stand-in for the JPush SDK's vendor-channel notification-open activity: a plain Activity that
 * PushOpenActivity extends (the served SDK declares onCreate and onNewIntent final).
 */
public class JNotifyActivity extends Activity {}
