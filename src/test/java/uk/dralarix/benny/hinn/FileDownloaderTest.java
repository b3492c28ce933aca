/*
 * Exercises FileDownloader as a started service against a local HTTP server, and HttpHelper's save
 * path directly. Each test resets shared statics, starts a fresh server and registers a Recorder
 * before any service runs. It then checks the recorded local broadcasts and the files in the cache
 * directory. /slow.mp3 holds its second half back, which lets the cancel and chunk tests act while
 * bytes are still in flight.
 */
package uk.dralarix.benny.hinn;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.dralarix.benny.hinn.FileDownloader.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private HttpServer server;
  private TestSupport.Recorder recorder;
  private File dir;

  @Before
  public void setUp() throws Exception {
    // Reset must come before the Recorder is built, since it drops the broadcast manager instance
    // the Recorder would otherwise register on.
    TestSupport.reset();
    server = TestSupport.startServer();
    recorder = new TestSupport.Recorder(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
        BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
    dir = RuntimeEnvironment.getApplication().getCacheDir();
  }

  @After
  public void tearDown() {
    // Releases any handler still blocked on /slow.mp3, so stopping the server need not wait out
    // its 10 second hold.
    TestSupport.slowRelease.countDown();
    server.stop(0);
  }

  private Intent request(String path, String toPath) {
    return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
        .putExtra(EXTRA_FROM_URI, TestSupport.url(server, path))
        .putExtra(EXTRA_TO_PATH, toPath);
  }

  @Test
  public void downloadsIntoTheFileOrIntoTheDirectoryUnderTheUriName() throws Exception {
    File target = new File(dir, "saved.mp3");
    TestSupport.start(FileDownloader.class, request("/a.mp3", target.getPath()));

    assertEquals(target.getAbsolutePath(), recorder.last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
    assertEquals(TestSupport.AUDIO.length, recorder.last(BROADCAST_PROGRESS).getLongExtra(EXTRA_TOTAL_BYTES, 0));
    assertEquals(target.getAbsolutePath(), recorder.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
    assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(target.toPath()));

    // With a directory as destination, the file takes the URI's last segment, so /b.mp3 lands in
    // dir/b.mp3.
    TestSupport.start(FileDownloader.class, request("/b.mp3", dir.getPath()));
    assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(new File(dir, "b.mp3").toPath()));
  }

  @Test
  public void errorsAreBroadcast() throws Exception {
    TestSupport.start(FileDownloader.class, request("/missing.mp3", new File(dir, "m.mp3").getPath()));
    // The server answers /missing with 404 and no body, so the error message must mention the
    // status and no target file may be left.
    assertTrue(recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
    assertFalse(new File(dir, "m.mp3").exists());

    ArrayList<String> html = new ArrayList<>(Collections.singletonList("text/html"));
    // The server labels /page as text/html, which this request lists as unacceptable, so it counts
    // as a second error and again leaves no file.
    TestSupport.start(FileDownloader.class, request("/page.mp3", new File(dir, "p.mp3").getPath())
        .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, html));
    assertEquals(2, recorder.all(BROADCAST_ERROR).size());
    assertFalse(new File(dir, "p.mp3").exists());

    // Replaces the HTTP source with a file: URI for p.mp3, which the previous step left absent,
    // giving a third error.
    TestSupport.start(FileDownloader.class, request("/a.mp3", new File(dir, "f.mp3").getPath())
        .putExtra(EXTRA_FROM_URI, new File(dir, "p.mp3").toURI().toString()));
    assertEquals(3, recorder.all(BROADCAST_ERROR).size());

    // No source URI at all yields the invalid-parameters message, and across all four failures no
    // download-complete broadcast is sent.
    TestSupport.start(FileDownloader.class, new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
        .putExtra(EXTRA_TO_PATH, dir.getPath()));
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
        recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertNull(recorder.last(BROADCAST_DOWNLOADED));
  }

  @Test
  public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
    File target = new File(dir, "kept.mp3");
    Files.write(target.toPath(), new byte[] {1});
    // With overwrite off and a one-byte file already present, the service reports success without
    // contacting the server, so the file keeps its single byte.
    TestSupport.start(FileDownloader.class, request("/a.mp3", target.getPath()).putExtra(EXTRA_OVERWRITE, false));

    assertNotNull(recorder.last(BROADCAST_DOWNLOADED));
    assertEquals(0, TestSupport.requests.get());
    assertEquals(1, target.length());
  }

  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    File target = new File(dir, "slow.mp3");
    Intent intent = request("/slow.mp3", target.getPath());
    // Started without finish, so the worker is left inside the download instead of being idled to
    // completion.
    ServiceController<FileDownloader> controller =
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    TestSupport.await(() -> TestSupport.requests.get() == 1);

    controller.withIntent(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI)))
        .startCommand(0, 2);
    // The server finishes sending only after the cancel has reached the same service instance,
    // named by its source URI, so the download loop can see it; finish then waits out the worker
    // and delivers the broadcasts.
    TestSupport.slowRelease.countDown();
    TestSupport.finish(controller.get());

    assertFalse(recorder.all(BROADCAST_CANCELLED).isEmpty());
    assertNull(recorder.last(BROADCAST_DOWNLOADED));
    assertFalse(target.exists());
  }

  /** Records progress, lets /slow.mp3 go on and cancels when told to. */
  private static final class Progress implements HttpHelper.ProgressCallback {
    final List<Long> reports = new ArrayList<>();
    final boolean cancel;

    Progress(boolean cancel) {
      this.cancel = cancel;
    }

    @Override
    public boolean onProgress(long progressBytes) {
      reports.add(progressBytes);
      // Counting down on each report releases /slow.mp3 from the test thread itself; otherwise
      // saveToFile would block until the server's 10 second wait lapses.
      TestSupport.slowRelease.countDown();
      return cancel;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
    }

    @Override
    public int getChunkSize() {
      // 2000 is below the 2500 bytes the server sends before holding, so a report can arrive
      // mid-response.
      return 2000;
    }
  }

  @Test
  public void saveToFileReportsChunksAndLeavesNoFileWhenCancelled() throws Exception {
    File target = new File(dir, "chunks.mp3");
    Progress progress = new Progress(false);
    HttpURLConnection connection = HttpHelper.openConnection(TestSupport.url(server, "/slow.mp3"), null, null, 5000, 5000);
    HttpHelper.saveToFile(connection, target, progress);
    // the first report comes once a chunk is in, while the server holds back its second half
    assertTrue(progress.reports.get(0) >= 2000 && progress.reports.get(0) <= 2500);
    assertEquals(5000L, (long) progress.reports.get(progress.reports.size() - 1));
    assertArrayEquals(TestSupport.AUDIO, Files.readAllBytes(target.toPath()));

    File cancelled = new File(dir, "cancelled.mp3");
    connection = HttpHelper.openConnection(TestSupport.url(server, "/a.mp3"), null, null, 5000, 5000);
    // Cancels at the first report; neither the target nor its .part sibling may remain.
    HttpHelper.saveToFile(connection, cancelled, new Progress(true));
    assertFalse(cancelled.exists());
    assertFalse(new File(dir, "cancelled.mp3.part").exists());
  }
}
