package com.teldetec.livechat.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the LiveChat server's push hub, /hubs/mobile-push on 127.0.0.1: it accepts a
 * WebSocket whose Authorization is "Push <token>" for a token it was given, greets it with
 * "ready" for that token's binding, answers each ping with a pong, hands on the notifications it
 * is given and records each ack. An unknown token is closed with 4401.
 */
public final class PushHub implements AutoCloseable {
  private final MockWebServer server = new MockWebServer();
  private final Map<String, String> bindings = new ConcurrentHashMap<>();
  private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
  private final BlockingQueue<String> acks = new LinkedBlockingQueue<>();
  private final AtomicInteger connections = new AtomicInteger();
  private volatile boolean answerPings = true;

  public PushHub() throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        if (!"/hubs/mobile-push".equals(request.getPath())) return new MockResponse().setResponseCode(404);
        String authorization = request.getHeader("Authorization");
        String binding = authorization != null && authorization.startsWith("Push ")
          ? bindings.get(authorization.substring(5)) : null;
        return new MockResponse().withWebSocketUpgrade(new Session(binding));
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  /** The API origin that the app's LiveChatApiOrigin setting points at. */
  public String origin() {
    return "http://127.0.0.1:" + server.getPort();
  }

  /** Makes the hub know a token and the binding it belongs to. */
  public void token(String token, String bindingId) {
    bindings.put(token, bindingId);
  }

  /** Sends a message as it is to every open connection; false when none is open. */
  public boolean send(String message) {
    for (WebSocket socket : sockets) socket.send(message);
    return !sockets.isEmpty();
  }

  /** A hub that stops answering pings, as one behind a dead link would. */
  public void answerPings(boolean value) {
    answerPings = value;
  }

  /** The next acknowledged notificationId, or null when none came in time. */
  public String ack(long seconds) throws InterruptedException {
    return acks.poll(seconds, TimeUnit.SECONDS);
  }

  public int connections() {
    return connections.get();
  }

  @Override
  public void close() throws IOException {
    // Closed cleanly first, or shutdown waits for the sockets and then throws.
    for (WebSocket socket : sockets) socket.close(1001, "Server restarting");
    server.shutdown();
  }

  private final class Session extends WebSocketListener {
    private final String binding;

    Session(String binding) {
      this.binding = binding;
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
      connections.incrementAndGet();
      if (binding == null) {
        socket.close(4401, "Unauthorized");
        return;
      }
      sockets.add(socket);
      socket.send("{\"type\":\"ready\",\"bindingId\":" + JSONObject.quote(binding)
        + ",\"connectionId\":\"hub-" + connections.get() + "\"}");
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
      try {
        JSONObject message = new JSONObject(text);
        String type = message.optString("type");
        if ("ping".equals(type) && answerPings) socket.send("{\"type\":\"pong\"}");
        if ("ack".equals(type)) acks.add(message.getString("notificationId"));
      } catch (Exception error) {
        socket.close(1008, "Bad message");
      }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
      sockets.remove(socket);
      socket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
      sockets.remove(socket);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable error, Response response) {
      sockets.remove(socket);
    }
  }
}
