package com.teldetec.livechat;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.teldetec.livechat.nativebridge.LiveChatNativePlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before the bridge is created in super.onCreate.
    registerPlugin(LiveChatNativePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
