/*
 * Drives AudioCacheService under Robolectric against a local HTTP server from TestSupport,
 * checking downloads, deletes, index save, load and merge, the bound interface and the
 * AudioCacheMap rules. Commands are intents built from the ACTION and EXTRA prefixes. Outcomes are
 * read from the local broadcasts a Recorder collects, from the service's getters and from files on
 * disk. Each test starts from restart() with external storage mounted, and
 * TestSupport.runStartedServices runs the services the service starts.
 */
package uk.dralarix.benny.hinn;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String ACTION = "uk.dralarix.benny.hinn.AudioCache.action.";
  private static final String BROADCAST = "uk.dralarix.benny.hinn.AudioCache.broadcast.";
  private static final String EXTRA = "uk.dralarix.benny.hinn.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private TestSupport.Recorder recorder;
  private ServiceController<AudioCacheService> controller;

  @Before
  public void setUp() throws Exception {
    restart();
    // Downloads need mounted storage; downloadFillsTheCacheOnce shows download returning false
    // once it is unmounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = TestSupport.startServer();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** As after the app's process ended: no service, no registered index, no receivers. */
  private void restart() {
    TestSupport.reset();
    controller = null;
    // Only the service's own broadcast actions are recorded, not those of AudioCacheLoader,
    // AudioCacheSaver or AudioCacheUpdater, which use other prefixes.
    recorder = new TestSupport.Recorder(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
        BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
        BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
  }

  private Intent command(String action, String extra, String value) {
    return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
  }

  /** Sends the command to the service, created on the first one, and runs what it starts. */
  private AudioCacheService send(Intent intent) throws Exception {
    // The controller is built once and reused, so every later command reaches the same service
    // instance.
    if (controller == null) controller = Robolectric.buildService(AudioCacheService.class, intent).create();
    controller.withIntent(intent).startCommand(0, 1);
    TestSupport.runStartedServices();
    return controller.get();
  }

  private String url(String path) {
    return TestSupport.url(server, path);
  }

  @Test
  public void downloadFillsTheCacheOnce() throws Exception {
    String uri = url("/a.mp3");
    PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    // The service is created directly here so the foreground notification can be checked before
    // the started services run.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService service = controller.get();
    controller.withIntent(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay)).startCommand(0, 1);
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    TestSupport.runStartedServices();

    String path = service.getItemPath(uri);
    assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith("a.mp3"));
    assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.isItemDownloaded(uri));
    assertEquals(path, recorder.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(path, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    assertEquals("DOWNLOADED", recorder.last(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    // The autoplay PendingIntent is a broadcast, so its firing shows up as the app's first
    // broadcast intent.
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

    send(command("DOWNLOAD", "FROM_URI", uri));
    assertEquals(path, recorder.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    // One request in total, since the second DOWNLOAD of the same URI is answered from the cache.
    assertEquals(1, TestSupport.requests.get());
    assertTrue(shadowOf(service).isForegroundStopped());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted, the download is refused at once and the service stays out of the
    // foreground.
    assertFalse(service.download(url("/b.mp3"), false, false, null));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aFailedOrVanishedDownloadIsFetchedAgain() throws Exception {
    String uri = url("/missing.mp3");
    AudioCacheService service = send(command("DOWNLOAD", "FROM_URI", uri));
    assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
    assertTrue(recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

    uri = url("/a.mp3");
    send(command("DOWNLOAD", "FROM_URI", uri));
    new File(service.getItemPath(uri)).delete();
    send(command("DOWNLOAD", "FROM_URI", uri));
    assertTrue(new File(service.getItemPath(uri)).exists());
    // Three requests: the 404, the first fetch of a.mp3 and a second fetch after its file was
    // deleted, which also sent no ALREADY_IN_CACHE.
    assertEquals(3, TestSupport.requests.get());
    assertNull(recorder.last(BROADCAST + "ALREADY_IN_CACHE"));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String uri = url("/a.mp3");
    AudioCacheService service = send(command("DOWNLOAD", "FROM_URI", uri));
    String path = service.getItemPath(uri);

    send(command("DELETE", "FROM_URI", uri));
    // DELETED is awaited rather than checked at once, because the delete finishes on another
    // thread.
    TestSupport.await(() -> recorder.last(BROADCAST + "DELETED") != null);
    assertFalse(new File(path).exists());
    assertFalse(service.isItemDownloaded(uri));

    recorder.intents.clear();
    send(command("DELETE", "FROM_URI", url("/unknown.mp3")));
    // Deleting a URI the service never cached sends no broadcast at all.
    assertTrue(recorder.intents.isEmpty());
  }

  private AudioCacheService savedIndex(String uri) throws Exception {
    send(command("DOWNLOAD", "FROM_URI", uri));
    return send(command("SAVE_CACHE", "FILENAME", "index.json"));
  }

  @Test
  public void saveWritesTheIndexWhenAsked() throws Exception {
    savedIndex(url("/a.mp3"));
    assertEquals("index.json", recorder.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(app.getFileStreamPath("index.json").exists());

    send(command("SAVE_CACHE", "FILENAME", "other.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    // ONLY_IF_CHANGED with no change since the last save writes no file.
    assertFalse(app.getFileStreamPath("other.json").exists());
  }

  @Test
  public void loadBringsASavedIndexBackAfterARestart() throws Exception {
    String uri = url("/a.mp3");
    String path = savedIndex(uri).getItemPath(uri);
    // destroy and restart drop the service, the registered index and the recorder's receivers, so
    // the later load must read index.json from disk.
    controller.destroy();
    restart();
    // a load of an index that is not current is dropped, and the name can be loaded later
    send(command("START", "FILENAME", "")).startLoad("index.json");
    TestSupport.runStartedServices();

    AudioCacheService service = send(command("LOAD_CACHE", "FILENAME", "index.json"));
    assertEquals(path, service.getItemPath(uri));
    assertTrue(service.isItemDownloaded(uri));
    assertEquals("index.json", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

    send(command("LOAD_CACHE", "FILENAME", "missing.json"));
    // A missing file and an unparsable one each add one ERROR broadcast from the service.
    assertEquals(1, recorder.all(BROADCAST + "ERROR").size());
    Files.write(app.getFileStreamPath("bad.json").toPath(), "not an index".getBytes());
    send(command("LOAD_CACHE", "FILENAME", "bad.json"));
    assertEquals(2, recorder.all(BROADCAST + "ERROR").size());
  }

  @Test
  public void aDownloadForAnIndexNoLongerCurrentIsRecordedInItsFile() throws Exception {
    String uri = url("/a.mp3");
    AudioCacheService service = send(command("LOAD_CACHE", "FILENAME", "first.json"));
    // startCommand alone does not run the started services, so the download is still pending when
    // second.json becomes current; the assertions show it lands in first.json's file, not in the
    // current map.
    controller.withIntent(command("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
    send(command("LOAD_CACHE", "FILENAME", "second.json"));

    assertEquals("second.json", service.currentCacheName);
    assertFalse(service.isItemDownloaded(uri));
    assertTrue(AudioCacheLoader.readIndex(app, "first.json").isDownloaded(uri));
    assertEquals(uri, recorder.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  public void mergeAndDeleteJoinsAnOldIndexToTheCurrentOne() throws Exception {
    // An index with one downloaded item is written straight to old.json, without the service.
    AudioCacheMap old = new AudioCacheMap(10, null);
    old.setPath("old", "/old.mp3");
    old.setFlag("old", true);
    AudioCacheSaver.writeIndex(app, "old.json", old);
    AudioCacheService service = send(command("START", "FILENAME", ""));

    // The loader is run directly with MERGE_AND_DELETE, and its LOADED broadcast carries that flag
    // to the service, which merges the items into the current map and later removes old.json.
    TestSupport.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    assertTrue(service.isItemDownloaded("old"));
    assertEquals("old.json", recorder.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    TestSupport.await(() -> !app.getFileStreamPath("old.json").exists());
  }

  @Test
  public void aBoundClientDownloadsAndHearsStatusChanges() throws Exception {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // onBind returns a ServiceBinder whose service object implements CacheOperations.
    CacheOperations cache = (CacheOperations) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    List<CacheItem.Status> heard = new ArrayList<>();
    cache.setStatusListener((key, status) -> heard.add(status));

    assertTrue(cache.downloadIfAbsent(url("/a.mp3")));
    TestSupport.runStartedServices();
    assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
  }

  @Test
  public void oneItemPastTheLimitDeletesTheLeastRecentlyUsedFile() throws Exception {
    // A one-item index is registered before LOAD_CACHE makes small.json current, so the second
    // download pushes the first one out.
    AudioCacheService.registerCache("small.json", new AudioCacheMap(1, null));
    send(command("LOAD_CACHE", "FILENAME", "small.json"));
    String first = url("/a.mp3");
    String path = send(command("DOWNLOAD", "FROM_URI", first)).getItemPath(first);

    send(command("DOWNLOAD", "FROM_URI", url("/b.mp3")));
    // The eviction is reported as DELETED, with the evicted URI in FROM_URI, and its file is gone.
    assertEquals(first, recorder.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(new File(path).exists());
  }

  @Test
  public void mapRules() throws Exception {
    List<String> deleted = new ArrayList<>();
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
    File a = new File(app.getCacheDir(), "a.mp3");
    File b = new File(app.getCacheDir(), "b.mp3");
    Files.write(a.toPath(), new byte[1]);
    Files.write(b.toPath(), new byte[1]);
    map.setPath("a", a.getPath());
    map.setPath("b", b.getPath());
    // getItem touches a, so the order becomes b then a; adding c as the third key with limit 2
    // evicts b, deleting its file and reporting key b.
    map.getItem("a");
    map.setStatus("c", CacheItem.Status.QUEUED);
    assertEquals(Arrays.asList("b"), deleted);
    assertFalse(b.exists());
    // c has no path, so it is not cached; a has a path but no flag, so it is not downloaded.
    assertTrue(map.isCached("a") && !map.isCached("c") && !map.isDownloaded("a"));

    assertEquals("a", map.getKey(a.getPath()));
    assertEquals("a", map.getKey("a"));
    // b was evicted and no remaining path equals "b", so getKey gives "".
    assertEquals("", map.getKey("b"));

    AudioCacheMap other = new AudioCacheMap(5, null);
    other.setPath("a", "/elsewhere/a.mp3");
    other.setFlag("a", true);
    // The merge replaces a's item with a copy of other's, path and flag included.
    map.mergeFrom(other);
    assertEquals("/elsewhere/a.mp3", map.getPath("a"));
    assertTrue(map.isDownloaded("a"));

    String one = map.createFilename("http://host/1/a.mp3");
    assertNotEquals(one, map.createFilename("http://host/2/a.mp3"));
    assertTrue(one.startsWith(map.getDirectory()) && one.endsWith("a.mp3"));
  }
}
