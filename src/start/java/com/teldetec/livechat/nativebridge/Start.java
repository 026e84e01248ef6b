package com.teldetec.livechat.nativebridge;

import com.teldetec.livechat.stubs.PushHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine (README): MainActivity under Robolectric, with the stand-ins for
 * the device keystore and the LiveChat push hub, its LiveChatApiOrigin pointed at the hub. The web
 * layer's calls go through the bridge: consent, credentials, configureReception, startReception.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    try (PushHub hub = new PushHub(); WebLayer web = new WebLayer()) {
      hub.token(WebLayer.TOKEN, "b1");
      web.receive(hub.origin());
      WebLayer.until("connected", () -> "connected".equals(ReceptionService.connectionState));
      System.out.println("receptionStatus " + web.call("receptionStatus").toString(2));
    }
  }
}
