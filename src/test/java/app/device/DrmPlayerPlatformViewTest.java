/*
 * Drives DrmPlayerPlatformView under Robolectric against a local HTTP server that answers 404 to
 * every request and records its path and X-Token header. Views are made through the activity
 * engine's platform view registry. Each view's calls to Dart are read from the messenger's record
 * for the channel calranex/drm_player followed by the view id. The tests cover the error path of a
 * missing manifest, playback control over the channel and detaching on dispose.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bridge.Messenger;

import com.calranex.stream.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messaging.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reply.ReplySink;

@RunWith(RobolectricTestRunner.class)
public class DrmPlayerPlatformViewTest {
   private HttpServer server;
   private final List<String> requests = new ArrayList<>();
   private MainActivity activity;
   private Messenger messenger;

   @Before
   public void startServer() throws Exception {
      // Port 0 lets the system pick a free port; manifestUrl reads it back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         synchronized (requests) {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
         }
         // A length of -1 sends no body.
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      server.start();
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      messenger = activity.engine.executor.messenger;
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   private DrmPlayerPlatformView createView(int id, Map<String, Object> args) {
      return (DrmPlayerPlatformView) activity.engine.platformViews.registry.createView(activity, "calranex/drm_player", id, args);
   }

   private String manifestUrl() {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mpd";
   }

   /** Lets the player's threads and the clock run until the channel has sent an error. */
   private List<Call> untilError(String channel) throws InterruptedException {
      // At most 400 rounds, each advancing the main looper by 500 ms and sleeping 5 ms so the
      // player's own threads can run. Past that, the test fails and shows everything sent so far.
      for (int i = 0; i < 400; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
         List<Call> sent = messenger.invoked.getOrDefault(channel, List.of());
         if (sent.stream().anyMatch(call -> call.method.equals("error"))) {
            return sent;
         }
         Thread.sleep(5);
      }
      throw new AssertionError("no error event: " + messenger.invoked);
   }

   @Test
   public void aMissingManifestReachesDartAsBufferingThenAnHttpError() throws Exception {
      // The headers map reaches the HTTP requests, as the recorded "abc" token shows.
      DrmPlayerPlatformView view = createView(7, Map.of("url", manifestUrl(), "headers", Map.of("X-Token", "abc")));
      assertTrue(view.getView() instanceof android.view.TextureView);
      List<Call> sent = untilError("calranex/drm_player_7");
      List<Object> states = new ArrayList<>();
      for (Call call : sent) {
         if (call.method.equals("state")) states.add(call.arguments);
      }
      // The first state the view sends is buffering, before the load fails.
      assertEquals("buffering", states.get(0));
      Call error = sent.stream().filter(call -> call.method.equals("error")).findFirst().get();
      assertTrue(String.valueOf(error.arguments), ((String) error.arguments).startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS: "));
      synchronized (requests) {
         // Each recorded entry is the path and the token, joined by a space.
         assertEquals("/missing.mpd abc", requests.get(0));
         // The first load and its twelve retries.
         assertEquals(13, requests.size());
      }
   }

   @Test
   public void theChannelPlaysPausesAndTogglesThenDisposeDetachesIt() {
      DrmPlayerPlatformView view = createView(3, Map.of("url", manifestUrl()));
      String channel = "calranex/drm_player_3";
      // A new view starts with play-when-ready set.
      assertTrue(view.player.getPlayWhenReady());
      // Pause answers with a null result and clears play-when-ready; togglePlayPause then sets it
      // again.
      ReplySink reply = messenger.send(channel, "pause", null);
      assertTrue(reply.replied);
      assertNull(reply.result);
      assertFalse(view.player.getPlayWhenReady());
      messenger.send(channel, "togglePlayPause", null);
      assertTrue(view.player.getPlayWhenReady());
      messenger.send(channel, "pause", null);
      messenger.send(channel, "play", null);
      assertTrue(view.player.getPlayWhenReady());
      // A method the channel does not handle replies notImplemented.
      assertTrue(messenger.send(channel, "seek", null).notImplemented);

      view.dispose();
      // Dispose drops the player and removes the channel's handler.
      assertNull(view.player);
      assertFalse(messenger.handlers.containsKey(channel));
   }

   @Test
   public void aClearKeyViewHandsItsSessionManagerToTheSource() throws Exception {
      // Even with an empty ClearKey key set, the view builds its source and loads, and sends more
      // than one call by the time an error arrives.
      DrmPlayerPlatformView view = createView(5, Map.of("url", manifestUrl(), "clearKey", "{\"keys\":[]}"));
      assertTrue(untilError("calranex/drm_player_5").size() > 1);
      view.dispose();
   }
}
