/*
 * Tracks the active network object, whether it has internet and whether it is blocked, turning
 * callbacks into reason strings where an empty string means nothing to report. Updates for any
 * other network are ignored, so late callbacks from a replaced network cannot change state. Every
 * method synchronizes on the instance.
 */
package com.teldetec.livechat.nativebridge;

import java.util.Objects;

final class ReceptionNetworkState {
  private Object active;
  private boolean internet;
  private Boolean blocked;

  synchronized String available(Object network, boolean capable) {
    // The same network only updates its capability; a first or replacement network resets blocked
    // to unknown.
    if (Objects.equals(active, network)) {
      internet = capable;
      return "";
    }
    String reason = active == null ? "network_available" : "network_switched";
    active = network;
    internet = capable;
    blocked = null;
    return reason;
  }

  synchronized boolean current(Object network) { return active != null && Objects.equals(active, network); }

  synchronized boolean capabilities(Object network, boolean capable) {
    if (!current(network)) return false;
    boolean changed = internet != capable;
    internet = capable;
    return changed;
  }

  synchronized String lost(Object network) {
    if (!current(network)) return "";
    active = null;
    internet = false;
    blocked = null;
    return "network_lost";
  }

  synchronized String blocked(Object network, boolean value) {
    if (!current(network) || Objects.equals(blocked, value)) return "";
    // The first report after a switch yields an _initial reason; repeating the known value yields
    // "".
    String reason = blocked == null
      ? value ? "network_blocked_initial" : "network_allowed_initial"
      : value ? "network_blocked" : "network_unblocked";
    blocked = value;
    return reason;
  }

  synchronized Boolean blocked() { return blocked; }

  synchronized boolean usable() {
    // Unknown blocked status (null) counts as not blocked.
    return active != null && internet && !Boolean.TRUE.equals(blocked);
  }
}
