/*
 * Saves a registered index to the app's private file storage on an IntentService worker thread and
 * reports the outcome with a local broadcast that carries only FILENAME. AudioCacheUpdater shares
 * writeIndex and foregroundNotification, so both services write the same format and show the same
 * notification.
 */
package uk.dralarix.benny.hinn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the index map registered under FILENAME (AudioCacheService.getCache) to the app's file
 * of that name, then broadcasts SAVED, or ERROR when it cannot, each with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
  static final String BROADCAST_SAVED = "uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_ERROR = "uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.ERROR";
  /**
   * The same extra key names the index for AudioCacheLoader and for the SAVE_CACHE and LOAD_CACHE
   * commands in the test.
   */
  static final String EXTRA_FILENAME = "uk.dralarix.benny.hinn.extra.FILENAME";

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Done once per service instance, so the service is in the foreground before its first request
    // is handled.
    startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(filename);
    // ERROR is the default, so a name with no registered map and a failed write both end here.
    String result = BROADCAST_ERROR;
    if (map != null) {
      try {
        writeIndex(this, filename, map);
        result = BROADCAST_SAVED;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * The plain notification of the index services, on AudioCacheService's channel.
   */
  static Notification foregroundNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build();
  }

  static void writeIndex(Context context, String filename, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces any earlier content of the file, and writeTo holds the map's lock for
    // the whole write, so setters on other threads wait until it is done.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      map.writeTo(out);
    }
  }
}
