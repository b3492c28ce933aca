/*
 * Test helpers shared by the service tests: an embedded HTTP server that counts requests and can
 * hold a response half-way, a Recorder for local broadcasts, and drivers that run a service's
 * worker and the main looper until queued work is done. startServer and reset reinitialise the
 * static state, so each test calls them first.
 */
package uk.dralarix.benny.hinn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services as the host would, records local broadcasts and serves audio over HTTP
 * on 127.0.0.1.
 */
final class TestSupport {
  /**
   * Filled by startServer, so its contents are set only once a server has been started.
   */
  static final byte[] AUDIO = new byte[5000];
  /** Requests that reached the server. */
  static final AtomicInteger requests = new AtomicInteger();
  /** /slow.mp3 sends its second half once this is counted down. */
  static CountDownLatch slowRelease;

  static HttpServer startServer() throws IOException {
    // Byte casts wrap, so the pattern repeats every 256 bytes: index 300 holds (byte) 300, which
    // is 44.
    for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    requests.set(0);
    slowRelease = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, which url reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/missing")) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().add("Content-Type",
            path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Content-Length is always the full 5000 bytes, even for /slow, whose body arrives in two
        // steps.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(AUDIO, 0, AUDIO.length / 2);
          // Flushing pushes the first 2500 bytes to the client before any hold, so progress can be
          // reported while the rest is withheld.
          out.flush();
          // Waits at most 10 seconds, and the second half is sent even if the latch was never
          // counted down.
          if (path.startsWith("/slow")) slowRelease.await(10, TimeUnit.SECONDS);
          out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Forgets the receivers and indexes that earlier tests left in static fields. */
  static void reset() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
  }

  static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Starts a service with intent; an IntentService's worker is waited for. */
  static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
    ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    finish(controller.get());
    return controller;
  }

  /** Waits until the service's IntentService worker is idle, then delivers main-thread messages. */
  static void finish(Service service) {
    // Only IntentService has this looper; for other services it is null, and only the main looper
    // is idled.
    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
    if (worker != null) shadowOf(worker).idle();
    // Runs after the worker so that broadcasts the worker posted are delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs every service that has been started so far, from the intents the host recorded. */
  static void runStartedServices() throws ClassNotFoundException {
    Intent intent;
    // Services started while earlier ones run are recorded too, so the loop drains them until none
    // remain.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 tries 10 ms apart, about 10 seconds in all, idling the main looper each time so
    // main-thread work can move the condition on; the final assert fails the test if it never
    // holds.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Records local broadcasts. */
  static final class Recorder extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    Recorder(String... actions) {
      IntentFilter filter = new IntentFilter();
      for (String action : actions) filter.addAction(action);
      // Adds the default category so that broadcasts carrying it still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      intents.add(intent);
    }

    List<Intent> all(String action) {
      List<Intent> found = new ArrayList<>();
      // Keeps arrival order, so last returns the most recent match.
      for (Intent intent : intents) if (action.equals(intent.getAction())) found.add(intent);
      return found;
    }

    /** The last broadcast of action, or null. */
    Intent last(String action) {
      List<Intent> found = all(action);
      return found.isEmpty() ? null : found.get(found.size() - 1);
    }
  }

  private TestSupport() {
  }
}
