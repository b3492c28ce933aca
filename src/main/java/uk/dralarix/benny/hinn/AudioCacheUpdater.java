/*
 * Records a finished download in an index that may not be the current one. The registered map is
 * changed when there is one. Otherwise the index is read from its file or started empty, then
 * changed and written back without being registered, so only the file holds the change.
 */
package uk.dralarix.benny.hinn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records KEY as downloaded at PATH in the index named
 * AUDIO_CACHE_FILENAME (the map registered under that name, else its file, else a new map),
 * writes that index file and broadcasts SAVED, or ERROR, with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  static final String BROADCAST_SAVED = "uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.SAVED";
  static final String BROADCAST_ERROR = "uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.ERROR";

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This extra key differs from AudioCacheSaver.EXTRA_FILENAME.
    String filename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.KEY");
    String result = BROADCAST_ERROR;
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        map = getFileStreamPath(filename).exists()
            ? AudioCacheLoader.readIndex(this, filename)
            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      }
      // Path and flag are set before the status, so a statusListener called from setStatus already
      // sees a complete item.
      map.setPath(key, intent.getStringExtra("uk.dralarix.benny.hinn.extra.PATH"));
      map.setFlag(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      // The file is written even when the map is the registered one.
      AudioCacheSaver.writeIndex(this, filename, map);
      result = BROADCAST_SAVED;
    } catch (IOException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
